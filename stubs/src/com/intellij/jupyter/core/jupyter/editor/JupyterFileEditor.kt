// Stand-in for the Jupyter core plug-in's notebook editor: an editor of the notebook's document of marker cells.
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.jupyter.ui.BalloonStyle
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.TextFileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class JupyterFileEditor(project: Project, file: VirtualFile) : TextFileEditor(project, file) {
  val editor: EditorImpl = EditorImpl(document, project, file)
  val notebookFile: VirtualFile get() = file

  /**
   * This stub prints the text to standard output; the real editor shows a balloon.
   */
  fun showServerBalloon(text: String, style: BalloonStyle) = println("[balloon] $style: $text")
}

object JupyterCellLinesProvider {
  object Util {
    @JvmStatic
    fun getJupyterCellType(interval: com.intellij.notebooks.visualization.NotebookCellLines.Interval): org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType =
      org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType.valueOf(interval.type.name)
  }
}
