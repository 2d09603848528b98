/*
 * Finds the editor position where a notebook cell's source begins, under a read action.
 */
package com.intellij.jupyter.py.editor

import com.intellij.jupyter.py.debugger.JupyterCellSourcePosition
import com.intellij.jupyter.py.debugger.notebookPosition
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

/** Where the source of [cell] starts in the notebook [file]: the line after its marker. */
fun getCellPositionForJupyterCell(file: VirtualFile, cell: JupyterPsiCell): JupyterCellSourcePosition? = ReadAction.compute<JupyterCellSourcePosition?, RuntimeException> {
  // With no document loaded for the file, there is no position.
  val document = FileDocumentManager.getInstance().getDocument(file) ?: return@compute null
  val line = cell.interval.lines.first + 1
  // A marker on the document's last line leaves no line of source, so the result is null.
  if (line >= document.lineCount) null else JupyterCellSourcePosition(notebookPosition(file, line))
}
