/*
 * Starts a debug session for the selected Python code cell of a Jupyter notebook and runs that
 * cell on the kernel with tracing turned on. actionPerformed checks the project, editor and cell,
 * marks the notebook path as being debugged in JupyterDebugSessionManager, and asks a runner
 * provider to create the session. executeCell takes an existing XDebugSession and, on the session
 * manager's executor, enables tracing, runs the cell, disables tracing, clears the debugging mark
 * and stops the process. The catch blocks and the callback passed to createDebugSession also clear
 * that mark.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.editor.getIntervalPointer
import com.intellij.jupyter.core.extensions.JupyterPsiCellExt
import com.intellij.jupyter.core.jupyter.actions.JupyterEditorActionBase
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterMessageResultWaiter
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugRunnerProvider
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterSessionPath
import com.intellij.jupyter.core.jupyter.debugger.common.OutputConsumer
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getVirtualFile
import com.intellij.jupyter.core.jupyter.helper.toJupyterCellType
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.python.PythonLanguage
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

internal class JupyterDebugAction private constructor(): JupyterEditorActionBase() {

  override fun actionPerformed(event: AnActionEvent) {
    // Pending edits are written to disk before any debug work begins.
    FileDocumentManager.getInstance().saveAllDocuments()

    val project = event.project ?: return
    if (project.isDisposed)
      return

    val editor = getJupyterEditor(event.dataContext) ?: return

    // Diff views are skipped, so only a regular notebook editor can start debugging.
    if (editor.editorKind == EditorKind.DIFF)
      return
    val jupyterCell = JupyterHelper.getSelectedPsiCell(event.dataContext) ?: return
    val cellPointer = getIntervalPointer(editor, jupyterCell) ?: return
    val virtualFile = getVirtualFile(jupyterCell) ?: return
    val jupyterFile = JupyterHelper.getJupyterFile(editor) ?: return

    // A null interval also gives a non-CODE value here, so no selection ends the action as a
    // markdown cell would.
    val cellType = NotebookDataContext.getSelectedCellInterval(event.dataContext)?.toJupyterCellType(editor.document)
    if (cellType != JupyterCellType.CODE) {
      return
    }

    // A true result means the notebook is already being debugged, and the action stops without
    // starting a second session.
    if (JupyterDebugger.showWarningIfUnderDebugger(project, jupyterFile)) {
      return
    }

    // Cell positions for this file are refreshed before the session is created.
    JupyterDebugCellIdManager.getInstance(project).updatePositions(project, virtualFile, jupyterCell)

    val notebookPath = JupyterSessionPath(virtualFile)
    try {
      // From here on, every failure path and the completion callback call debugInSessionFinished
      // for the same path.
      JupyterDebugSessionManager.getInstance(project).debugInSessionStarted(notebookPath)
      val runnerProvider = JupyterDebugRunnerProvider.getSuitableDebugRunner(project, virtualFile)
      runnerProvider.createDebugSession(
        project, jupyterCell, cellPointer, virtualFile.file, runnerProvider.connectionNotifier, null,
      ) {
        JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(notebookPath)
      }
    }
    catch (err: JupyterExecutionException) {
      JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(notebookPath)
      // Execution errors are handed to a background closure, while any other exception is logged
      // as an error.
      launchBackground(JupyterDebugActionActionPerformedClosure2(project, err))
    }
    catch (e: Exception) {
      JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(notebookPath)
      LOG.error(e)
    }
  }

  override fun createActionUpdater(): JupyterActonUpdater {
    // Enabled and visible only when the selected interval is Python and its cell type is neither
    // DATA_INPUT nor SQL. No selection gives false.
    return super.createActionUpdater().derive {
      addEnabledAndVisibleProvider { _, e ->
        NotebookDataContext.getSelectedCellInterval(e.dataContext)?.let {
          if (it.language == PythonLanguage.INSTANCE
              && JupyterCellLinesProvider.Util.getJupyterCellType(it) !in setOf(JupyterCellType.DATA_INPUT, JupyterCellType.SQL)
          ) {
            return@addEnabledAndVisibleProvider true
          }
        }
        false
      }
    }
  }

  companion object {

    val LOG: Logger = Logger.getInstance(JupyterDebugAction::class.java)

    fun executeCell(
      project: Project, jupyterCell: JupyterPsiCell, cellPointer: NotebookIntervalPointer,
      debugSession: XDebugSession, output: OutputConsumer?,
    ) {
      // Other debug process types make this a no-op. The cell and its pointer are stored as the
      // latest executed pair on the process.
      val jupyterDebugProcess = debugSession.debugProcess as? JupyterDebugProcess ?: return
      jupyterDebugProcess.latestExecutedCell = jupyterCell to cellPointer

      val executorService = JupyterDebugSessionManager.getInstance(project).executorService
      val jupyterFile = JupyterPsiCellExt.getJupyterBackedVirtualFile(jupyterCell) ?: return
      val notebookPath = JupyterSessionPath(jupyterFile)

      // The body runs as a coroutine on the session manager's executor, scoped to the project's
      // notebook disposable, so the waits below do not block the caller.
      NotebookDisposable.forProject(project).launch(executorService.asCoroutineDispatcher()) {
        val executionOptions = JupyterExecutionTask.Options(
          JupyterExecutionTask.Purpose.DEBUG,
          cellPointer,
          hasExecutionHandler = false,
          allowUiUpdate = true,
          allowHandleUserInput = true,
          allowHandleExceptions = true,
        )
        // The cell itself runs without UI updates or exception handling, but user input is still
        // handled.
        val interactingDebugOptions = executionOptions.copy(allowUiUpdate = false, allowHandleExceptions = false)

        // Requests run strictly in order, and each one waits for its result. Tracing is switched
        // on silently before the cell source runs.
        JupyterMessageResultWaiter(project, jupyterFile, JupyterDebugProcess.enableTracingCommand(), output)
          .executeAndWait(JupyterExecutionTask.Options.silentExecution())
        JupyterMessageResultWaiter(project, jupyterFile, replaceFirstEmptyLine(jupyterCell), output)
          .executeAndWait(interactingDebugOptions)
        // Tracing is switched off only while the debug process is still connected.
        if (jupyterDebugProcess.isConnected) {
          JupyterMessageResultWaiter(project, jupyterFile, JupyterDebugProcess.disableTracingCommand(), output)
            .executeAndWait(JupyterExecutionTask.Options.silentExecution())
        }
        // The debugging mark is cleared before the process is stopped and before the
        // isUnderDebugger check below.
        JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(notebookPath)
        if (jupyterDebugProcess.isConnected) {
          jupyterDebugProcess.stop()
          // Listeners hear executionFinished only if the notebook is no longer under the debugger,
          // and the check runs inside a read action.
          readAction {
            if (!JupyterDebugger.isUnderDebugger(project, jupyterFile)) {
              project.messageBus.syncPublisher(JupyterCellExecutionListener.TOPIC)
                .executionFinished(jupyterFile)
            }
          }
        }
        // Runs whether or not the process was still connected.
        jupyterDebugProcess.executeAfterCell()
      }
    }

    // Marks a blank first line with the debug prefix so the cell is recognized by the debugger
    private fun replaceFirstEmptyLine(cell: JupyterPsiCell): String {
      // Separators are kept, so joining with an empty string restores the text. For example, "\nx
      // = 1" splits into "\n" and "x = 1". The first part is blank, so the result is DEBUG_PREFIX
      // followed by "\nx = 1".
      val lines = StringUtil.splitByLinesKeepSeparators(ReadAction.compute<String, RuntimeException> { cell.source.text })
      if (lines.isNotEmpty() && lines[0].isBlank()) {
        lines[0] = DEBUG_PREFIX + lines[0]
      }
      return lines.joinToString("")
    }

    private const val DEBUG_PREFIX: String = "# pydev_debug_cell"
  }
}
