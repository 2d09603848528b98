// Stand-in for the Jupyter core plug-in's notebook file type and language: an .ipynb read with Jackson into a document of
// cells, each after a marker line "#%%" ("#%% md" for markdown, "#%% raw" for raw), and written back to nbformat 4.
package com.intellij.notebooks.jupyter.core.jupyter

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.fileTypes.LanguageFileType
import javax.swing.Icon

object JupyterLanguage : Language("Jupyter") {
  @Suppress("unused")
  val INSTANCE: JupyterLanguage get() = this
}

object JupyterFileType : LanguageFileType(JupyterLanguage) {
  override val name = "Jupyter"
  override val defaultExtension = "ipynb"
  override val icon: Icon = JupyterCoreIcons.JupyterNotebook

  private val markers = mapOf("code" to "#%%", "markdown" to "#%% md", "raw" to "#%% raw")

  fun marker(type: NotebookCellLines.CellType): String = markers.getValue(type.jupyterName)

  /** The cells of a notebook, each a marker line and the cell's source. */
  override fun loadText(bytes: ByteArray): CharSequence {
    if (bytes.isEmpty()) return ""
    val cells = jackson.readTree(bytes)["cells"] ?: error("Not a notebook: no cells")
    return cells.joinToString("\n") { cell ->
      val source = cell["source"]
      val text = if (source.isArray) source.joinToString("") { it.asText() } else source.asText()
      "${markers[cell["cell_type"].asText()] ?: "#%%"}\n$text"
    }
  }

  /** The notebook with the document's cells; a cell keeps the outputs and metadata of the old cell at its place when its source is the same. */
  override fun saveText(text: CharSequence, old: ByteArray): ByteArray {
    val notebook = (if (old.isEmpty()) null else jackson.readTree(old) as? ObjectNode) ?: newNotebook()
    val oldCells = notebook["cells"] as? ArrayNode ?: JsonNodeFactory.instance.arrayNode()
    val cells = JsonNodeFactory.instance.arrayNode()
    splitCells(text).forEachIndexed { index, (type, source) ->
      val oldCell = oldCells[index]?.takeIf { it["cell_type"].asText() == type.jupyterName && sourceOf(it) == source } as? ObjectNode
      cells.add(oldCell ?: newCell(type, source))
    }
    notebook.set<ArrayNode>("cells", cells)
    return jackson.writerWithDefaultPrettyPrinter().writeValueAsBytes(notebook)
  }

  fun splitCells(text: CharSequence): List<Pair<NotebookCellLines.CellType, String>> {
    val cells = mutableListOf<Pair<NotebookCellLines.CellType, MutableList<String>>>()
    for (line in text.lines()) {
      val type = NotebookCellLines.CellType.entries.find { marker(it) == line.trimEnd() }
      if (type != null || cells.isEmpty()) cells += (type ?: NotebookCellLines.CellType.CODE) to mutableListOf()
      if (type == null) cells.last().second += line
    }
    return cells.map { (type, lines) -> type to lines.joinToString("\n") }
  }

  private fun sourceOf(cell: com.fasterxml.jackson.databind.JsonNode): String =
    cell["source"].let { if (it.isArray) it.joinToString("") { line -> line.asText() } else it.asText() }

  private fun newCell(type: NotebookCellLines.CellType, source: String): ObjectNode = JsonNodeFactory.instance.objectNode().apply {
    put("cell_type", type.jupyterName)
    putObject("metadata")
    putArray("source").also { array -> source.split("(?<=\n)".toRegex()).filter { it.isNotEmpty() }.forEach { array.add(it) } }
    if (type == NotebookCellLines.CellType.CODE) {
      putNull("execution_count")
      putArray("outputs")
    }
  }

  private fun newNotebook(): ObjectNode = JsonNodeFactory.instance.objectNode().apply {
    putObject("metadata")
    put("nbformat", 4)
    put("nbformat_minor", 5)
  }
}
