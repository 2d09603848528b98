package com.intellij.jupyter.py.jupyterConsole

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellExecutionListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Calls [onUpdate] when a cell has run on the kernel of [file], so that the console's variables are shown anew.
 */
class JupyterConsoleVariableUpdateListener(project: Project, private val file: VirtualFile, private val onUpdate: () -> Unit) : Disposable {
  init {
    // The connection belongs to this listener, so disposing it ends the subscription.
    project.messageBus.connect(this).subscribe(JupyterCellExecutionListener.TOPIC, object : JupyterCellExecutionListener {
      override fun executionFinished(notebookVirtualFile: BackedNotebookVirtualFile) {
        // Runs on other notebooks are ignored.
        if (notebookVirtualFile.file == file) onUpdate()
      }
    })
  }

  override fun dispose() {}
}
