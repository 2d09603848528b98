/*
 * Starts a remote Jupyter debug session for a single notebook cell. createDebugSession records
 * usage, then launches a coroutine in the project's notebook scope that resolves the cell's
 * notebook file to its backend and gets or creates a Jupyter runtime session. That pending
 * session, together with the cell and its pointer, is handed to a closure that the XDebugger
 * manager uses to build the debug process. The runner takes no part in ordinary run
 * configurations: canRun is always false and execute does nothing.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.jupyter.debugger.common.DebugConnectionNotifier
import com.intellij.jupyter.core.jupyter.debugger.common.NotebookDebugRunner
import com.intellij.jupyter.core.jupyter.debugger.common.OutputConsumer
import com.intellij.jupyter.py.debugger.remote.statistics.JupyterRemoteDebuggerUsageCollector
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.async
import kotlinx.coroutines.future.asCompletableFuture
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

class JupyterRemoteDebugRunner : NotebookDebugRunner {
    /**
     * Debug connection events are passed to a notifier that ignores them.
     */
    override val connectionNotifier: DebugConnectionNotifier.DoNothing = DebugConnectionNotifier.DoNothing

    override fun createDebugSession(
        project: Project,
        jupyterPsiCell: JupyterPsiCell,
        cellPointer: NotebookIntervalPointer,
        virtualFile: VirtualFile,
        connectionNotifier: DebugConnectionNotifier,
        output: OutputConsumer?,
        afterCellExecuted: () -> Unit,
    ): XDebugSession {
        JupyterRemoteDebuggerUsageCollector.logJupyterRemoteDebuggerIsUsed(project)

        val file = jupyterPsiCell.containingFile
        // The session lookup runs asynchronously, so the debug tab opens at once and the closure
        // receives only a future. If getOrCreateSession returns null, the future completes
        // exceptionally with the IllegalStateException below.
        val notebookSession = NotebookDisposable.forProject(project).async(CoroutineName("Jupyter executor for ${file.name}")) {
          // The PSI file's virtual file is read inside a read action, because PSI access needs the
          // read lock.
          val notebookFile = readAction { file.virtualFile }
          val jupyterRuntimeService = JupyterRuntimeService.getInstance(project)
          val backend = BackedNotebookVirtualFile.takeBackend(notebookFile!!)
          jupyterRuntimeService.getOrCreateSession(backend) ?: throw IllegalStateException("Failed to create Jupyter session")
        }.asCompletableFuture()
        // The notebook file name serves as both the tab title and the session name.
        return XDebuggerManager.getInstance(project).startSessionAndShowTab(file.name, JupyterCoreIcons.JupyterNotebook, null, false,
          JupyterRemoteDebugRunnerCreateDebugSessionClosure(project, notebookSession, jupyterPsiCell, cellPointer))
    }

    override fun getRunnerId(): String = "JupyterRemoteDebugRunner"

    /**
     * Returning false keeps this runner out of normal executor selection; it is reached only
     * through createDebugSession.
     */
    override fun canRun(executorId: String, profile: RunProfile): Boolean = false

    override fun execute(environment: ExecutionEnvironment) = Unit

    companion object {
        /**
         * A single shared runner that callers can use instead of creating new ones.
         */
        val instance = JupyterRemoteDebugRunner()
    }
}
