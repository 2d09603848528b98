// Stand-in for the Jupyter core plug-in's pointer of a cell in an editor.
package com.intellij.jupyter.core.editor

import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.editor.Editor
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

fun getIntervalPointer(editor: Editor, cell: JupyterPsiCell): NotebookIntervalPointer? = NotebookIntervalPointerFactory.get(editor).create(cell.interval)
