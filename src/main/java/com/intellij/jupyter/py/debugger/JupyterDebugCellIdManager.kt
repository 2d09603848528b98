/*
 * Keeps a per-project two-way index between notebook cell positions and content-hash cell ids,
 * plus a map from PSI cells to their positions, so a cell id can be resolved to source and back.
 * updatePositions rebuilds one file's entries in order: it drops the old entries, records each
 * cell's position, hashes each cell's text into an id, and finally rehashes the last cell with a
 * trailing newline. The lookup methods only read these maps and give null or an empty string for
 * unknown keys.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.py.editor.getCellPositionForJupyterCell
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.io.DigestUtil
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

@Service(Service.Level.PROJECT)
class JupyterDebugCellIdManager: Disposable {
  /**
   * Declared var because cleanPositionsForFile replaces each map with a filtered copy.
   */
  private var cellPositionToCellId = mutableMapOf<JupyterCellSourcePosition, String>()
  private var cellIdToCellPosition = mutableMapOf<String, JupyterCellSourcePosition>()
  private var cellToCellPosition = mutableMapOf<JupyterPsiCell, JupyterCellSourcePosition>()
  /**
   * Origin-file paths; neither cleanPositionsForFile nor dispose removes entries, so a file stays
   * indexed once updated.
   */
  private var indexedFiles = mutableSetOf<String>()

  /**
   * Re-indexes cell positions and ids of all cells in the file.
   * If [latestExecutedCell] is specified, its id is indexed once more afterwards.
   */
  @Synchronized
  fun updatePositions(project: Project, virtualFile: BackedNotebookVirtualFile, latestExecutedCell: JupyterPsiCell? = null) {
    val originalFile = virtualFile.originFile
    val filePath = originalFile.path
    // Old entries go first so ids of edited or deleted cells of this file stop resolving.
    cleanPositionsForFile(filePath)

    // The file counts as indexed even if getPsiCells yields null and nothing is recorded.
    indexedFiles.add(filePath)

    val cells = JupyterHelper.getPsiCells(project, virtualFile) ?: return

    // Positions must exist before updateCellInfo runs, because it skips cells that have no
    // recorded position.
    updateCellToCellPositionMap(originalFile, cells)

    for (cell in cells) {
      updateCellInfo(cell)
    }
    latestExecutedCell?.let { updateCellInfo(it) }

    // Runs last so the last cell's rehashed id overwrites what the loop stored for it.
    findLastCellAndRecomputeItsCellInfo(filePath)
  }

  private fun updateCellToCellPositionMap(
    originalFile: VirtualFile,
    cells: List<JupyterPsiCell>
  ) {
    for (cell in cells) {
      // A cell with no position is left out here and so never receives an id.
      val cellPosition = getCellPositionForJupyterCell(originalFile, cell)
      cellPosition?.let {
        cellToCellPosition[cell] = it
      }
    }
  }

  @Synchronized
  fun getCellPositionByCellId(project: Project, cellId: String): JupyterCellSourcePosition? {
    val position = cellIdToCellPosition[cellId]
    if (position == null) {
      // unknown cell id: the cell was most likely edited during the session
      JupyterDebugProcess.showCellEditedDuringSession(project)
    }
    return position
  }

  @Synchronized
  fun getCellIdByPosition(cellPosition: JupyterCellSourcePosition): String {
    // An empty string means no id is known for this position.
    return cellPositionToCellId[cellPosition] ?: ""
  }

  @Synchronized
  fun getCellIdByCell(cell: JupyterPsiCell): String {
    // Looks up cell to position, then position to id; a miss at either step yields "".
    return cellToCellPosition[cell]?.let { cellPositionToCellId[it] } ?: ""
  }

  @Synchronized
  fun isFileIndexed(filepath: String) = filepath in indexedFiles

  fun isCellId(cellId: String) = cellId in cellIdToCellPosition

  @Synchronized
  internal fun cellIds(filepath: String): List<String> = cellIdToCellPosition.filterValues { it.start.file.path == filepath }.keys.toList()

  fun generateCellId(cell: JupyterPsiCell): String {
    // The cell's PSI text is read inside a read action.
    val cellText = ReadAction.compute<String, RuntimeException> {
      cell.source.text
    }
    return computeCellContentHash(cellText)
  }

  private fun updateCellInfo(cell: JupyterPsiCell) {
    val cellId = generateCellId(cell)
    val cellPosition = cellToCellPosition[cell]
    if (cellPosition != null) {
      cellPositionToCellId[cellPosition] = cellId
      cellIdToCellPosition[cellId] = cellPosition
    }
  }

  private fun computeCellContentHash(cellText: String): String {
    val filteredCellContent = removeCellIdentifierLines(cellText)
    // Hex SHA-256 of the filtered text's UTF-8 bytes, so equal content gives equal ids.
    return DigestUtil.sha256Hex(filteredCellContent.toByteArray())
  }

  /**
   * Drops every line containing "#%%" with its separator, e.g. "#%%\nx = 1" hashes the same as "x
   * = 1".
   */
  private fun removeCellIdentifierLines(cellText: String) =
    StringUtil.splitByLinesKeepSeparators(cellText)
      .filter { !it.contains("#%%") }
      .joinToString("")

  /**
   * Recomputes the id of the cell of [filePath] with the highest start line, hashing its text
   * with a trailing newline appended.
   */
  private fun findLastCellAndRecomputeItsCellInfo(filePath: String) {
    findLastCell(filePath)?.let { lastCell ->
      val newCellText = lastCell.source.text + "\n"
      val newCellId = computeCellContentHash(newCellText)
      recomputeLastCellInfo(lastCell, newCellId)
    }
  }

  private fun recomputeLastCellInfo(lastCell: JupyterPsiCell, newCellId: String) {
    cellToCellPosition[lastCell]?.let { lastCellPosition ->
      cellPositionToCellId[lastCellPosition]?.let { cellIdToCellPosition.remove(it) }
      cellIdToCellPosition[newCellId] = lastCellPosition
      cellPositionToCellId[lastCellPosition] = newCellId
    }
  }

  private fun findLastCell(filePath: String) =
    cellToCellPosition.filterValues { it.start.file.path == filePath }.maxByOrNull { (_, position) -> position.start.line }?.key

  private fun cleanPositionsForFile(filepath: String) {
    cellPositionToCellId = cellPositionToCellId.filter { it.key.start.file.path != filepath }.toMutableMap()
    cellIdToCellPosition = cellIdToCellPosition.filter { it.value.start.file.path != filepath }.toMutableMap()
    cellToCellPosition = cellToCellPosition.filter { it.value.start.file.path != filepath }.toMutableMap()
  }

  override fun dispose() {
    cellPositionToCellId.clear()
    cellIdToCellPosition.clear()
    cellToCellPosition.clear()
  }

  companion object {
    val LOG: Logger = Logger.getInstance(JupyterDebugCellIdManager::class.java)

    /**
     * Returns this project's instance of the service.
     */
    fun getInstance(project: Project): JupyterDebugCellIdManager = project.getService(JupyterDebugCellIdManager::class.java)
  }
}
