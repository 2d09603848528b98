// Stand-in for the Jupyter core plug-in's execution of cells: tasks run one at a time on the notebook's session, their outputs
// printed, with execution events for the listeners.
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionResult
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

interface JupyterCellExecutionListener {
  fun executionStarted(task: JupyterExecutionTask) {}
  fun executionFinished(notebookVirtualFile: BackedNotebookVirtualFile) {}

  companion object {
    @JvmField
    val TOPIC: Topic<JupyterCellExecutionListener> = Topic("Jupyter cell execution", JupyterCellExecutionListener::class.java)
  }
}

class JupyterExecutionTask(
  val cellSource: String,
  val options: Options,
  val errorHandler: ((Throwable) -> Unit)? = null,
  val executionCustomizer: (suspend (Exception) -> Unit)? = null,
  val messageListeners: List<(com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage) -> Unit> = emptyList(),
  contextFile: BackedNotebookVirtualFile? = null,
  backingVirtualFile: BackedNotebookVirtualFile? = null,
  val project: Project,
) {
  val file: BackedNotebookVirtualFile? = contextFile ?: backingVirtualFile

  enum class Purpose { RUN, DEBUG }

  data class Options(
    val purpose: Purpose = Purpose.RUN,
    val pointer: NotebookIntervalPointer? = null,
    val shouldMoveCaret: Boolean = true,
    val shouldAddToHistory: Boolean = true,
    val shouldScrollWindow: Boolean = true,
    val shouldSilentExecute: Boolean = false,
    val hasExecutionHandler: Boolean = true,
    val allowUiUpdate: Boolean = true,
    val allowHandleUserInput: Boolean = true,
    val allowHandleExceptions: Boolean = true,
    val requestCompletion: Boolean = true,
    val updateOutputs: Boolean = true,
    val storeInputAndReset: Boolean = false,
    val lightExecution: Boolean = false,
  ) {
    companion object {
      @JvmStatic
      fun silentExecution(): Options = Options(shouldSilentExecute = true, shouldAddToHistory = false, allowUiUpdate = false, updateOutputs = false)
    }
  }
}

@Service(Service.Level.PROJECT)
class JupyterExecutionQueueManager(private val project: Project) {
  private val mutex = Mutex()

  fun submitTask(task: JupyterExecutionTask): Job = NotebookDisposable.forProject(project).launch { execute(task) }

  /** Runs the task after the ones before it; its result, or null when it could not run. */
  suspend fun execute(task: JupyterExecutionTask): JupyterExecutionResult? = mutex.withLock {
    val file = task.file ?: return null
    try {
      val session = JupyterRuntimeService.getInstance(project).getOrCreateSession(file) ?: return null
      project.messageBus.syncPublisher(JupyterCellExecutionListener.TOPIC).executionStarted(task)
      val result = session.kernelClient.execute(task.cellSource, task.options.shouldSilentExecute, task.messageListeners)
      if (!task.options.shouldSilentExecute) result.outputs.forEach { println("[output] ${outputText(it)}") }
      result.error?.let { task.executionCustomizer?.invoke(JupyterExecutionException("${it["ename"].asText()}: ${it["evalue"].asText()}")) }
      project.messageBus.syncPublisher(JupyterCellExecutionListener.TOPIC).executionFinished(file)
      result
    }
    catch (e: Exception) {
      task.errorHandler?.invoke(e) ?: JupyterNotification.showExceptionDialog(project, e)
      null
    }
  }

  private fun outputText(output: com.fasterxml.jackson.databind.JsonNode): String = when (output["output_type"].asText()) {
    "stream" -> output["text"].asText().trimEnd()
    "error" -> "${output["ename"].asText()}: ${output["evalue"].asText()}"
    else -> output["data"]?.get("text/plain")?.asText() ?: output["data"]?.fieldNames()?.asSequence()?.joinToString() ?: ""
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterExecutionQueueManager = project.getService(JupyterExecutionQueueManager::class.java)
  }
}

/** Whether the connection is to the managed server of the IDE. */
fun JupyterConnectionParameters.isLocal(): Boolean = localWorkspaceRootPath != null

object JupyterCodeWrapper {
  /** [text] as a Python string literal. */
  @JvmStatic
  fun wrapString(text: String): String = "'" + com.intellij.openapi.util.text.StringUtil.escapeCharCharacters(text) + "'"
}

/** Whether the notebook runs on a configured (remote) server. */
fun isRemoteRemoteJupyterServerSettings(project: Project, file: com.intellij.openapi.vfs.VirtualFile?): Boolean =
  file != null && com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager.getInstance()
    .getConfigForVirtualFileOrDefault(file, project) is com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig

/** Runs code on the notebook's session and waits for it. */
class JupyterMessageResultWaiter(private val project: Project, private val file: BackedNotebookVirtualFile, private val code: String,
                                 private val output: com.intellij.jupyter.core.jupyter.debugger.common.OutputConsumer?) {
  suspend fun executeAndWait(options: JupyterExecutionTask.Options): JupyterExecutionResult? =
    JupyterExecutionQueueManager.getInstance(project).execute(JupyterExecutionTask(code, options, contextFile = file, project = project))
      ?.also { result -> output?.let { consumer -> result.outputs.forEach { consumer.consume(it.toString()) } } }
}
