// Stand-in for the Jupyter core plug-in's cell edits: cells inserted into a notebook document, cell data, scrolling to a cell.
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType

object NotebookCellLinesDocumentUtils {
  /** Inserts [text], cells after their marker lines, as the cells from [ordinal] on; the inserted cells. */
  fun Document.insertCells(cellLines: NotebookCellLines, text: String, ordinal: Int): List<NotebookCellLines.Interval> {
    val intervals = cellLines.intervals
    val count = cellLines.intervals.size
    if (ordinal < count) insertString(getLineStartOffset(intervals[ordinal].lines.first), text + "\n")
    else insertString(textLength, if (textLength == 0) text else "\n" + text)
    return cellLines.intervals.subList(ordinal, ordinal + cellLines.intervals.size - count)
  }
}

object NotebookCellLinesActionUtil {
  @JvmStatic
  fun setCellData(editor: Editor, cellLines: NotebookCellLines, cells: List<NotebookCellLines.Interval>, data: Any, clear: Boolean) {}
}

object NotebookCellLinesEditorUtils {
  @JvmStatic
  fun scrollTo(editor: Editor, line: Int, scrollType: ScrollType) = editor.scrollingModel.scrollTo(editor.offsetToLogicalPosition(editor.document.getLineStartOffset(line)), scrollType)
}
