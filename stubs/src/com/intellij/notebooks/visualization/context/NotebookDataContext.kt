// Stand-in for the notebooks' data context: the notebook editor, the selected cell and output of an action's event.
package com.intellij.notebooks.visualization.context

import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterErrorOutput
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import java.awt.Point
import javax.swing.JPanel

object NotebookDataContext {
  @JvmField val NOTEBOOK_EDITOR: DataKey<Editor> = DataKey.create("notebookEditor")
  @JvmField val SELECTED_CELL: DataKey<NotebookCellLines.Interval> = DataKey.create("notebookSelectedCell")
  @JvmField val ERROR_OUTPUT: DataKey<JupyterErrorOutput> = DataKey.create("notebookErrorOutput")

  @JvmStatic
  fun getNotebookEditor(dataContext: DataContext): Editor? = dataContext.getData(NOTEBOOK_EDITOR)

  @JvmStatic
  fun getSelectedCellInterval(dataContext: DataContext): NotebookCellLines.Interval? = dataContext.getData(SELECTED_CELL)

  /** The data of [editor] with cell [cell] selected and, when [output] is given, the pointer on that output of the cell. */
  fun selection(editor: EditorEx, cell: Int, output: Int?): Map<String, Any?> {
    val data = mutableMapOf<String, Any?>(NOTEBOOK_EDITOR.name to editor,
                                          SELECTED_CELL.name to NotebookCellLinesProvider.forLanguage(JupyterLanguage)!!.makeIntervals(editor.document)[cell])
    if (output != null) {
      val json = jackson.readTree(editor.virtualFile!!.contentsToByteArray())["cells"][cell]["outputs"][output]
      if (json["output_type"].asText() == "error") {
        data[ERROR_OUTPUT.name] = JupyterErrorOutput(json["ename"].asText(), json["evalue"].asText(), json["traceback"]?.map { it.asText() }.orEmpty())
      }
      data[PlatformDataKeys.CONTEXT_COMPONENT.name] = object : JPanel() {
        // Always reports the mouse at (0, 0) of the panel. Swing's getMousePosition gives null
        // while the pointer is not over the component.
        override fun getMousePosition(): Point = Point(0, 0)
      }
    }
    return data
  }
}
