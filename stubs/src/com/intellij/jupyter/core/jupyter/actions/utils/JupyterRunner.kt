// Stand-in for the Jupyter core plug-in's cell runner: the cells of an editor run on the session of a notebook.
package com.intellij.jupyter.core.jupyter.actions.utils

import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueManager
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

object JupyterRunner {
  /** Runs the cells of [editor] (the editor of [file]) on the session of [sessionFile]. */
  @JvmStatic
  fun runCells(project: Project, pointers: List<NotebookIntervalPointer>, editor: Editor, file: BackedNotebookVirtualFile, sessionFile: BackedNotebookVirtualFile) {
    for (pointer in pointers) {
      val cell = pointer.get() ?: continue
      val source = NotebookCellsContents(editor, listOf(cell)).sourceOf(cell)
      JupyterExecutionQueueManager.getInstance(project).submitTask(JupyterExecutionTask(source, JupyterExecutionTask.Options(pointer = pointer), contextFile = sessionFile, project = project))
    }
  }
}
