package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking

/**
 * Runs the plug-in's own commands (variables, helpers, remote paths) on the kernel of a notebook.
 */
@Service(Service.Level.PROJECT)
class PythonJupyterVarsCommandExecutor(private val project: Project) {
  /** What [code] prints on the kernel of [notebookFile]'s session; empty when the notebook has no session. */
  fun executeCommand(code: String, notebookFile: BackedNotebookVirtualFile): String {
    // Without a session there is no kernel to ask, so callers get the empty string instead of an
    // error.
    val session = JupyterRuntimeService.getInstance(project).getNotebookSession(notebookFile) ?: return ""
    // Blocks the calling thread until the kernel replies. Only stdout is returned, so anything the
    // code writes elsewhere is dropped.
    return runBlocking { session.kernelClient.execute(code, silent = true).stdout }
  }

  companion object {
    fun getInstance(project: Project): PythonJupyterVarsCommandExecutor = project.service()
  }
}
