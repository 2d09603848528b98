// Stand-in for the Jupyter core plug-in's notebook paths on servers: the extension that a plug-in registers.
package com.intellij.jupyter.core.jupyter.connections.notebook.path

import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface NotebookPathProvider {
  suspend fun getNotebookPath(project: Project, file: VirtualFile, server: JupyterServer): String?

  companion object {
    @JvmField
    val EP: ExtensionPointName<NotebookPathProvider> = ExtensionPointName.create("org.jetbrains.plugins.notebooks.notebookPathProvider")
  }
}
