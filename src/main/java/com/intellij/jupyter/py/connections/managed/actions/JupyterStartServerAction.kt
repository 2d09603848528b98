/*
 * Starts an IDE-managed Jupyter server from the action event's context, and enables the action
 * only while that server is known and not yet running.
 */
package com.intellij.jupyter.py.connections.managed.actions

import com.intellij.jupyter.core.jupyter.connections.managed.getJupyterManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.py.connections.managed.server.JupyterManagedServerService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

internal class JupyterStartServerAction : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val serverInfo = e.getJupyterManagedServerInfo() ?: return
    // Looks up the stored config by the server's id; if it is missing or is not a managed-server
    // config, the action silently does nothing.
    val settings = JupyterConnectionSettingsManager.getInstance().getConfig(serverInfo.configId) as? JupyterManagedServerConfig ?: return
    JupyterManagedServerService.getInstance().startManagedServer(serverInfo, settings)
  }

  override fun update(e: AnActionEvent) {
    // No server info in the context leaves the action disabled, just as an already started server
    // does.
    e.presentation.isEnabled = e.getJupyterManagedServerInfo()?.let { !it.isJupyterServerStarted } ?: false
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
