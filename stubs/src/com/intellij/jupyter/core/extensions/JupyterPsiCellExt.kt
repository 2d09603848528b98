// Stand-in for the Jupyter core plug-in's cell extensions: the notebook of a cell.
package com.intellij.jupyter.core.extensions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

object JupyterPsiCellExt {
  @JvmStatic
  fun getJupyterBackedVirtualFile(cell: JupyterPsiCell): BackedNotebookVirtualFile? = BackedNotebookVirtualFile.takeIfBacked(cell.file)

  @get:JvmName("jupyterBackedVirtualFileOrThrowOf")
  val JupyterPsiCell.jupyterBackedVirtualFileOrThrow: BackedNotebookVirtualFile get() = BackedNotebookVirtualFile.takeBackend(file)

  fun JupyterPsiCell.getJupyterBackedVirtualFileOrThrow(): BackedNotebookVirtualFile = jupyterBackedVirtualFileOrThrow
}
