package com.intellij.jupyter.py.variables.inline

import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * The painter's view of the kernel session of a notebook file.
 */
class JupyterNotebookSession(private val project: Project, private val file: VirtualFile) {
  /** Whether the notebook runs on a kernel now, so that its values are current. */
  val isAlive: Boolean get() = !project.isDisposed && JupyterRuntimeService.getInstance(project).getSession(file) != null
}
