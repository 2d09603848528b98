// Stand-in for the Jupyter core plug-in's managed server of a module and a config, as actions get it from their data context.
package com.intellij.jupyter.core.jupyter.connections.managed

import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.module.Module

data class JupyterRuntimeManagedServerInfo(val module: Module, val configId: String) {
  val displayName: String get() = "${JupyterConnectionSettingsManager.getInstance().getConfig(configId)?.name ?: configId} (${module.name})"

  val isJupyterServerStarted: Boolean get() = JupyterManagedServerExecutionServiceProvider.getInstance()?.getManaged(this)?.state is JupyterServerStarted

  companion object {
    @JvmField
    val DATA_KEY: DataKey<JupyterRuntimeManagedServerInfo> = DataKey.create("jupyterManagedServerInfo")
  }
}

fun AnActionEvent.getJupyterManagedServerInfo(): JupyterRuntimeManagedServerInfo? = getData(JupyterRuntimeManagedServerInfo.DATA_KEY)
