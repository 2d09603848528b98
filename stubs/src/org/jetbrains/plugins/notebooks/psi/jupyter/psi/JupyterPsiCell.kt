// Stand-in for the Jupyter core plug-in's PSI of a notebook cell: the cell with the ordinal in its notebook's document.
package org.jetbrains.plugins.notebooks.psi.jupyter.psi

import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

class JupyterPsiCell(project: Project, val file: VirtualFile, val ordinal: Int) : PsiElement(project) {
  val interval: NotebookCellLines.Interval get() = NotebookCellLinesProvider.forLanguage(JupyterLanguage)!!.makeIntervals(document).first { it.ordinal == ordinal }
  private val document get() = FileDocumentManager.getInstance().getDocument(file)!!

  /** The cell's source, without its marker line. */
  val source: PsiElement get() = object : PsiElement(project) {
    override val text: String get() = NotebookCellsContents(document.text, listOf(interval)).sourceOf(interval)
  }

  override val text: String get() = source.text!!
  override val containingFile: PsiFile get() = PsiManager.getInstance(project).findFile(file)!!

  override fun equals(other: Any?) = other is JupyterPsiCell && other.file == file && other.ordinal == ordinal
  override fun hashCode() = file.hashCode() * 31 + ordinal
}
