package com.intellij.jupyter.py.debugger

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XSourcePosition
import com.jetbrains.python.debugger.PyPositionConverter
import com.jetbrains.python.debugger.PySourcePosition

/**
 * A position in a notebook's editor: its document line and offset.
 */
class JupyterEditorSourcePosition(position: XSourcePosition) : XSourcePosition by position {
  /**
   * Equality uses only the file and the line, so two offsets on the same line are equal. hashCode
   * uses the same two.
   */
  override fun equals(other: Any?) = other is JupyterEditorSourcePosition && other.file == file && other.line == line
  override fun hashCode() = file.hashCode() * 31 + line
  override fun toString() = "${file.name}:${line + 1}"
}

/**
 * Where a cell's source starts in its notebook.
 */
data class JupyterCellSourcePosition(val start: JupyterEditorSourcePosition)

/** A line of a notebook's document, at the line's start. */
internal fun notebookPosition(file: VirtualFile, line: Int): JupyterEditorSourcePosition {
  /**
   * Without a document the offset is 0 and the line is kept.
   */
  val lineStart = FileDocumentManager.getInstance().getDocument(file)?.getLineStartOffset(line) ?: 0
  return JupyterEditorSourcePosition(object : XSourcePosition {
    override val line = line
    override val offset = lineStart
    override val file = file
  })
}

/**
 * Positions of the debugged Python (a cell's id for its file, a line of the cell) and of the notebook, through the cells' ids.
 */
class JupyterPositionConverter(private val project: Project) : PyPositionConverter {
  override fun convertToPython(position: XSourcePosition): PySourcePosition {
    val cells = JupyterDebugCellIdManager.getInstance(project)
    // The !! requires every cell id registered for this file to have a position.
    val cell = cells.cellIds(position.file.path).map { it to cells.getCellPositionByCellId(project, it)!! }
      .filter { (_, cellPosition) -> cellPosition.start.line <= position.line }.maxByOrNull { (_, cellPosition) -> cellPosition.start.line }
    return PySourcePosition(cell?.first ?: position.file.path, position.line - (cell?.second?.start?.line ?: 0) + 1)
  }

  override fun convertFromPython(position: PySourcePosition, frameName: String): XSourcePosition? {
    val start = JupyterDebugCellIdManager.getInstance(project).getCellPositionByCellId(project, position.file)?.start ?: return null
    return notebookPosition(start.file, start.line + position.line - 1)
  }
}
