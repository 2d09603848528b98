/*
 * Stops an IDE-managed Jupyter server from the action context, and enables the action only for a
 * started server, the reverse of the start action's check.
 */
package com.intellij.jupyter.py.connections.managed.actions

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.connections.managed.getJupyterManagedServerInfo
import com.intellij.jupyter.py.connections.managed.server.JupyterManagedServerService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

internal class JupyterStopServerAction : DumbAwareAction() {

  override fun actionPerformed(e: AnActionEvent) {
    val jupyterServerInfo = e.getJupyterManagedServerInfo() ?: return
    // Always passes TERMINATE, so this action kills the process rather than detaching or asking;
    // the returned Job is not awaited.
    JupyterManagedServerService.getInstance().stopOrDetach(jupyterServerInfo, ProcessCloseConfirmation.TERMINATE)
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.getJupyterManagedServerInfo()?.isJupyterServerStarted ?: false
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
