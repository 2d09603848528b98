/*
 * Copies the selected cell of a Jupyter console into the notebook file that backs it, appending it
 * as the last cell. The console file is mapped to its backing file through the inherited service's
 * realVirtualFiles, and getRealEditor finds that file's open Jupyter editor. update uses the same
 * lookup to hide the action when any step fails, and actionPerformed repeats it and returns
 * quietly on any null.
 */
package com.intellij.jupyter.py.jupyterConsole.actions

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesEditorUtils
import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getJupyterNotebookFile
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project

class JupyterConsoleInsertToMainNotebookAction : JupyterBaseConsoleAction() {
  /**
   * Hides the action unless the console file, its backing file and an editor for it all resolve;
   * after that, it is shown only when the console file carries the console user-data flag, and is
   * otherwise left unchanged.
   */
  override fun update(e: AnActionEvent) {
    val consoleVirtualFile = e.dataContext.getJupyterNotebookFile()
    val realVirtualFile = service.realVirtualFiles[consoleVirtualFile]
    val realEditor = getRealEditor(e.project, realVirtualFile)
    if (consoleVirtualFile == null || realVirtualFile == null || realEditor == null) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    if (consoleVirtualFile.file.getUserData(JupyterConsoleUtil.JUPYTER_CONSOLE_KEY) == true) {
      e.presentation.isEnabledAndVisible = true
    }
  }

  /**
   * Runs update on a background thread rather than the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val consoleEditor = e.dataContext.getJupyterEditor() ?: return
    val consoleCell = NotebookDataContext.getSelectedCellInterval(e.dataContext) ?: return
    val consoleVirtualFile = e.dataContext.getJupyterNotebookFile() ?: return
    val realVirtualFile = service.realVirtualFiles[consoleVirtualFile] ?: return
    val realEditor = getRealEditor(project, realVirtualFile) ?: return
    val realDocument = realEditor.document
    val cellLines = NotebookCellLines.get(realEditor)
    val consoleCellsContents = NotebookCellsContents(consoleEditor, listOf(consoleCell))
    // The cell travels through the clipboard and is read back inside the command, so the copy
    // stays on the clipboard afterwards.
    consoleCellsContents.pushToClipboard()
    // Equal to the current cell count, so the new cell lands after the last one: with 3 cells, it
    // goes in at ordinal 3 and becomes the fourth.
    val insertOrdinal = cellLines.intervals.size

    WriteCommandAction.writeCommandAction(project).withName(templateText).run<Throwable> {
      // If the clipboard holds no notebook cells, the command ends without touching the document.
      val cellsToInsert = NotebookCellsContents.getFromClipboard() ?: return@run
      // Uses the editor's edit helper to format the inserted cells, and falls back to the raw
      // copied text when there is no helper.
      val textToInsert = NotebookCellLinesEditHelper.getOrNull(realEditor)?.makeInsertedCells(cellsToInsert, insertOrdinal)
                         ?: cellsToInsert.rawText
      val insertedCells = with(NotebookCellLinesDocumentUtils) {
        realDocument.insertCells(cellLines, textToInsert, insertOrdinal)
      }
      // Cell data is attached to the new cells only when the copied content carries it.
      cellsToInsert.jupyterCells?.let { outputData ->
        NotebookCellLinesActionUtil.setCellData(realEditor, cellLines, insertedCells, outputData, false)
      }
      // Brings the first inserted cell into view and makes it the only selected cell.
      NotebookCellLinesEditorUtils.scrollTo(realEditor, insertedCells.first().lines.first, ScrollType.MAKE_VISIBLE)
      realEditor.cellSelectionModel?.selectSingleCell(insertedCells.first())
    }
  }

  /**
   * Returns the editor of the first Jupyter file editor open on the backing file, or null when the
   * project or file is missing, no such editor is open, or it is not an EditorImpl.
   */
  private fun getRealEditor(project: Project?, realVirtualFile: BackedNotebookVirtualFile?): EditorImpl? {
    if (project == null || realVirtualFile == null) return null
    return FileEditorManager.getInstance(project).getEditors(realVirtualFile.file)
      .filterIsInstance<JupyterFileEditor>().firstOrNull()?.editor as? EditorImpl
  }
}
