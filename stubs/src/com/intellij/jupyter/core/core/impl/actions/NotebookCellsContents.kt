// Stand-in for the Jupyter core plug-in's cells contents: the text of some cells of a notebook document and their intervals.
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.lang.Language
import com.intellij.notebooks.visualization.NotebookCellLines

class NotebookCellsContents(val rawText: String, val cells: List<NotebookCellLines.Interval>, val language: Language? = null) {
  private val lines = rawText.lines()

  /** The given cells of the editor's document. */
  constructor(editor: com.intellij.openapi.editor.Editor, cells: List<NotebookCellLines.Interval>) : this(editor.document.text, cells)

  /** The outputs of the cells; the stand-in keeps none. */
  val jupyterCells: Any? get() = null

  fun pushToClipboard() { clipboard = this }

  companion object {
    private var clipboard: NotebookCellsContents? = null

    @JvmStatic
    fun getFromClipboard(): NotebookCellsContents? = clipboard
  }

  /** The source of [cell]: its lines after the marker line. */
  fun sourceOf(cell: NotebookCellLines.Interval): String {
    val first = if (lines.getOrNull(cell.lines.first)?.startsWith("#%%") == true) cell.lines.first + 1 else cell.lines.first
    return lines.subList(first.coerceAtMost(lines.size), (cell.lines.last + 1).coerceAtMost(lines.size)).joinToString("\n")
  }
}
