/*
 * Sets the contract for starting and stopping Jupyter servers that the IDE runs itself, resolved
 * through an extension point. Callers get an implementation via getInstance, call
 * startManagedServer, and later call stopOrDetach with the same runtime info.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.Job

interface JupyterManagedServerService : JupyterManagedServerExecutionServiceProvider {

  /**
   * Starts a jupyter server managed by IDE.
   */
  fun startManagedServer(
    managedServerConfiguration: JupyterRuntimeManagedServerInfo,
    settings: JupyterManagedServerConfig
  ): JupyterServerExecution

  /**
   * Terminates or detaches jupyter server managed by IDE.
   */
  fun stopOrDetach(
    managedServerConfiguration: JupyterRuntimeManagedServerInfo,
    decision: ProcessCloseConfirmation
  ): Job

  companion object {
    val EP: ExtensionPointName<JupyterManagedServerService> =
      ExtensionPointName.create<JupyterManagedServerService>("org.jetbrains.plugins.notebooks.jupyterServerService")

    /**
     * Takes the first registered extension; first() throws NoSuchElementException when none is
     * registered, and any later registrations are ignored.
     */
    @JvmStatic
    fun getInstance(): JupyterManagedServerService = EP.extensionList.first()
  }
}
