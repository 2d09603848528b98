/*
 * Starts a debug session for one notebook cell. For a notebook on a remote server, it first sets
 * up the remote libraries on the path the notebook has there. It then opens a debugger tab whose
 * process listens on a loopback server socket and connects for the cell; after the connection, the
 * notifier runs the cell through JupyterDebugAction. As a program runner it runs nothing: canRun
 * is always false and execute does nothing.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.jupyter.core.jupyter.connections.execution.isRemoteRemoteJupyterServerSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.notebook.path.NotebookPathProvider
import com.intellij.jupyter.core.jupyter.debugger.common.DebugConnectionNotifier
import com.intellij.jupyter.core.jupyter.debugger.common.NotebookDebugRunner
import com.intellij.jupyter.core.jupyter.debugger.common.OutputConsumer
import com.intellij.jupyter.py.connections.execution.core.PyJupyterRemoteVariables
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell
import java.net.InetAddress
import java.net.ServerSocket

/**
 * Debugs a cell with pydev on the notebook's kernel: the kernel connects back to the session's loopback port, then the cell runs
 * under tracing.
 */
class JupyterDebugRunner : NotebookDebugRunner {
  /**
   * Called after the kernel has connected, it runs the cell in the debug session.
   */
  override val connectionNotifier: DebugConnectionNotifier = object : DebugConnectionNotifier {
    override fun executeAfterConnection(project: Project, cell: JupyterPsiCell, cellPointer: NotebookIntervalPointer, session: XDebugSession, output: OutputConsumer?) =
      JupyterDebugAction.executeCell(project, cell, cellPointer, session, output)
  }

  override fun createDebugSession(project: Project, jupyterPsiCell: JupyterPsiCell, cellPointer: NotebookIntervalPointer, virtualFile: VirtualFile,
                                  connectionNotifier: DebugConnectionNotifier, output: OutputConsumer?, afterCellExecuted: () -> Unit): XDebugSession {
    // Only a remote server needs this step; a local notebook goes straight to the session.
    if (isRemoteRemoteJupyterServerSettings(project, virtualFile)) {
      val server = JupyterRuntimeService.getInstance(project).getSession(virtualFile)?.jupyterServer
      // runBlocking blocks the calling thread until the remote libs are set up, so the session
      // starts only after that.
      runBlocking {
        // The first path provider that gives a path for this notebook on the server wins; with no
        // server or no path, the file's name is used.
        val path = server?.let { NotebookPathProvider.EP.extensionList.firstNotNullOfOrNull { p -> p.getNotebookPath(project, virtualFile, it) } }
        PyJupyterRemoteVariables.checkAndSetupRemoteLibs(project, virtualFile, path ?: virtualFile.name)
      }
    }
    return XDebuggerManager.getInstance(project).startSessionAndShowTab(virtualFile.name, JupyterCoreIcons.JupyterNotebook, null, false, object : XDebugProcessStarter() {
      override fun start(session: XDebugSession): XDebugProcess {
        val console = TextConsoleBuilderFactory.getInstance().createBuilder(project).console
        // Port 0 picks a free port, the backlog of 1 allows one pending connection, and binding to
        // loopback keeps the socket on this machine.
        val serverSocket = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // connect is called as soon as the process is built, before the process is returned to the
        // session.
        return JupyterDebugProcess(session, serverSocket, console, JupyterDebugProcessHandler(), jupyterPsiCell, cellPointer, connectionNotifier, output, afterCellExecuted)
          .also { it.connect(jupyterPsiCell, cellPointer) }
      }
    })
  }

  override fun getRunnerId(): String = "JupyterDebugRunner"

  /**
   * The result is false for every executor and profile, so sessions come only from
   * createDebugSession.
   */
  override fun canRun(executorId: String, profile: RunProfile): Boolean = false

  override fun execute(environment: ExecutionEnvironment) = Unit
}
