// Stand-in for the Jupyter core plug-in's cell edit helper: a language's text of cells. Python writes a marker line before each cell,
// markdown as comment lines.
package com.intellij.jupyter.core.core.api.actions

import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellLines
import com.jetbrains.python.PythonLanguage

class NotebookCellLinesEditHelper private constructor(private val language: Language) {
  fun makeCell(code: String, type: NotebookCellLines.CellType): String {
    val text = if (language == PythonLanguage.INSTANCE && type != NotebookCellLines.CellType.CODE) code.lines().joinToString("\n") { "# $it".trimEnd() } else code
    return "${JupyterFileType.marker(type)}\n$text"
  }

  /** The cells of [contents] in this language, joined to go in as cells from [ordinal] on. */
  fun makeInsertedCells(contents: NotebookCellsContents, ordinal: Int): String =
    contents.cells.joinToString("\n") { makeCell(contents.sourceOf(it), it.type) }

  companion object {
    /** The helper of a notebook editor's cells. */
    @JvmStatic
    fun getOrNull(editor: com.intellij.openapi.editor.Editor): NotebookCellLinesEditHelper? = forLanguage(JupyterLanguage)

    @JvmStatic
    fun forLanguage(language: Language): NotebookCellLinesEditHelper? =
      if (language == PythonLanguage.INSTANCE || language.isKindOf(JupyterLanguage)) NotebookCellLinesEditHelper(language) else null
  }
}
