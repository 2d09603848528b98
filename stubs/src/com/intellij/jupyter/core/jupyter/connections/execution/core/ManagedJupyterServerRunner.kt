// Stand-in for the Jupyter core plug-in's runner of managed servers, the extension that the plug-in registers.
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface ManagedJupyterServerRunner {
  fun startServer(project: Project, virtualFile: VirtualFile, kernelName: String?, settings: JupyterManagedServerConfig): JupyterServerExecution

  companion object {
    @JvmField
    val EP: ExtensionPointName<ManagedJupyterServerRunner> = ExtensionPointName.create("org.jetbrains.plugins.notebooks.managedJupyterServerRunner")
  }
}
