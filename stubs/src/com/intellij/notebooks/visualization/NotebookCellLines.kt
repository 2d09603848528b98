// Stand-in for the Jupyter core plug-in's cell lines: intervals of a notebook document's lines, one per cell, from the marker lines.
package com.intellij.notebooks.visualization

import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.openapi.editor.Document
import com.jetbrains.python.PythonLanguage

interface NotebookCellLines {
  enum class CellType(val jupyterName: String) { CODE("code"), MARKDOWN("markdown"), RAW("raw") }

  val intervals: List<Interval>

  companion object {
    /** The cells of the editor's document as it is now. */
    @JvmStatic
    fun get(editor: com.intellij.openapi.editor.Editor): NotebookCellLines = object : NotebookCellLines {
      // Every read splits the whole document again, so no intervals are cached. The platform's
      // cell lines keep their intervals up to date as the document changes.
      override val intervals: List<Interval> get() = NotebookCellLinesProvider.forLanguage(JupyterLanguage)!!.makeIntervals(editor.document)
    }
  }

  /** A cell: its marker line is the first of [lines]. */
  data class Interval(val ordinal: Int, val type: CellType, val lines: IntRange, val language: Language?)
}

interface IntervalsGenerator {
  fun makeIntervals(document: Document): List<NotebookCellLines.Interval>
}

class NotebookCellLinesProvider private constructor() : IntervalsGenerator {
  override fun makeIntervals(document: Document): List<NotebookCellLines.Interval> {
    val intervals = mutableListOf<NotebookCellLines.Interval>()
    var line = 0
    val firstCellHasMarker = document.charsSequence.startsWith("#%%")
    for ((type, source) in JupyterFileType.splitCells(document.charsSequence)) {
      val last = line + source.count { it == '\n' } + if (line == 0 && !firstCellHasMarker) 0 else 1
      intervals += NotebookCellLines.Interval(intervals.size, type, line..last, if (type == NotebookCellLines.CellType.CODE) PythonLanguage.INSTANCE else null)
      line = last + 1
    }
    return intervals
  }

  companion object {
    private val instance = NotebookCellLinesProvider()

    @JvmStatic
    fun forLanguage(language: Language): NotebookCellLinesProvider? = instance.takeIf { language.isKindOf(JupyterLanguage) }
  }
}

/** A cell that is followed while the document changes. */
fun interface NotebookIntervalPointer {
  fun get(): NotebookCellLines.Interval?
}

/**
 * A pointer here looks up whichever cell has the same ordinal now, so a cell inserted above shifts
 * it onto a neighbour. The platform's pointers follow the cell itself through edits.
 */
class NotebookIntervalPointerFactory private constructor(private val editor: com.intellij.openapi.editor.Editor) {
  /** A pointer to the cell with the interval's ordinal. */
  fun create(interval: NotebookCellLines.Interval): NotebookIntervalPointer = NotebookIntervalPointer { NotebookCellLines.get(editor).intervals.getOrNull(interval.ordinal) }

  companion object {
    @JvmStatic
    fun get(editor: com.intellij.openapi.editor.Editor): NotebookIntervalPointerFactory = NotebookIntervalPointerFactory(editor)
  }
}

class CellSelectionModel internal constructor() {
  var selectedCell: NotebookCellLines.Interval? = null
    private set

  fun selectSingleCell(interval: NotebookCellLines.Interval) { selectedCell = interval }
}

private val selectionKey = com.intellij.openapi.util.Key.create<CellSelectionModel>("cellSelectionModel")

val com.intellij.openapi.editor.Editor.cellSelectionModel: CellSelectionModel?
  get() = getUserData(selectionKey) ?: CellSelectionModel().also { putUserData(selectionKey, it) }
