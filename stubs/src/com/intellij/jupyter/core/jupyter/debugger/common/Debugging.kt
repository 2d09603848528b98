// Stand-in for the Jupyter core plug-in's debugging of cells: the runners that plug-ins register (one for the managed server, one for
// configured servers), the notebooks under debug, and what runs when the debugger is connected.
package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.ide.plugins.PluginXml
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.isRemoteRemoteJupyterServerSettings
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

fun interface OutputConsumer {
  fun consume(text: String)
}

interface DebugConnectionNotifier {
  fun executeAfterConnection(project: Project, cell: JupyterPsiCell, cellPointer: NotebookIntervalPointer, session: XDebugSession, output: OutputConsumer?)

  object DoNothing : DebugConnectionNotifier {
    override fun executeAfterConnection(project: Project, cell: JupyterPsiCell, cellPointer: NotebookIntervalPointer, session: XDebugSession, output: OutputConsumer?) {}
  }
}

interface NotebookDebugRunner {
  val connectionNotifier: DebugConnectionNotifier
  fun createDebugSession(project: Project, jupyterPsiCell: JupyterPsiCell, cellPointer: NotebookIntervalPointer, virtualFile: VirtualFile,
                         connectionNotifier: DebugConnectionNotifier, output: OutputConsumer?, afterCellExecuted: () -> Unit): XDebugSession
  fun getRunnerId(): String
  fun canRun(executorId: String, profile: RunProfile): Boolean
  fun execute(environment: ExecutionEnvironment)
}

object JupyterDebugRunnerProvider {
  /** The registered runner for the server of the notebook's config: remote="true" for configured servers, unless -Djupyter.debug.runner=pydev. */
  @JvmStatic
  fun getSuitableDebugRunner(project: Project, file: BackedNotebookVirtualFile): NotebookDebugRunner {
    val remote = isRemoteRemoteJupyterServerSettings(project, file.file) && System.getProperty("jupyter.debug.runner") != "pydev"
    val element = PluginXml.extensions("org.jetbrains.plugins.notebooks.notebookDebugRunner").first { (it["remote"] == "true") == remote }
    return ApplicationManager.getApplication().instantiate(Class.forName(element["implementation"])) as NotebookDebugRunner
  }
}

data class JupyterSessionPath(val file: BackedNotebookVirtualFile)

@Service(Service.Level.PROJECT)
class JupyterDebugSessionManager {
  private val debugged = ConcurrentHashMap.newKeySet<JupyterSessionPath>()
  val executorService: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "Jupyter debugger").apply { isDaemon = true } }

  fun debugInSessionStarted(path: JupyterSessionPath) { debugged += path }
  fun debugInSessionFinished(path: JupyterSessionPath) { debugged -= path }
  fun isUnderDebug(path: JupyterSessionPath): Boolean = path in debugged

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterDebugSessionManager = project.getService(JupyterDebugSessionManager::class.java)
  }
}
