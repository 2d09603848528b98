// Stand-in for the Jupyter core plug-in's access to managed servers: the service that the plug-in registers, the server of a module.
package com.intellij.jupyter.core.jupyter.server

import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import kotlin.io.path.relativeTo

interface JupyterManagedServerExecutionServiceProvider {
  fun getManaged(managedServerConfiguration: JupyterRuntimeManagedServerInfo): JupyterServerExecution?

  companion object {
    private val EP = ExtensionPointName.create<JupyterManagedServerExecutionServiceProvider>("org.jetbrains.plugins.notebooks.jupyterServerService")

    @JvmStatic
    fun getInstance(): JupyterManagedServerExecutionServiceProvider? = EP.extensionList.firstOrNull()
  }
}

object JupyterManagedServerConfigurationProvider {
  /** The managed server of [module] for the config of [file]. */
  @JvmStatic
  fun getJupyterManagedServerConfiguration(module: Module, file: VirtualFile): JupyterRuntimeManagedServerInfo =
    JupyterRuntimeManagedServerInfo(module, JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(file, module.project).id)
}

object JupyterServerPathUtils {
  /** The path of [file] from the content root of [module] that holds it. */
  @JvmStatic
  fun getRelativePathFromModule(module: Module, file: VirtualFile): java.nio.file.Path? =
    com.intellij.openapi.roots.ModuleRootManager.getInstance(module).contentRoots.find { file.path.startsWith(it.path + "/") }?.let { file.toNioPath().relativeTo(it.toNioPath()) }
}
