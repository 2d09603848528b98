/*
 * Application-level implementation of the managed-server contract that forwards every call to the
 * OldJupyterServerServiceImpl service. Each call looks up the delegate again, so this class keeps
 * no state of its own and dispose has nothing to release.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.Job

/**
 * Silences removal and deprecation warnings raised by the APIs this class uses.
 */
@Suppress("removal", "DEPRECATION")
class JupyterServerServiceImpl : JupyterManagedServerService, Disposable {
  override fun dispose() {}

  override fun stopOrDetach(managedServerConfiguration: JupyterRuntimeManagedServerInfo, decision: ProcessCloseConfirmation): Job =
    delegate().stopOrDetach(managedServerConfiguration, decision)

  override fun getManaged(managedServerConfiguration: JupyterRuntimeManagedServerInfo): JupyterServerExecution? =
    delegate().getManaged(managedServerConfiguration)

  override fun startManagedServer(managedServerConfiguration: JupyterRuntimeManagedServerInfo, settings: JupyterManagedServerConfig): JupyterServerExecution =
    delegate().startManagedServer(managedServerConfiguration, settings)

  private fun delegate(): JupyterManagedServerService {
    val clazz: Class<out JupyterManagedServerService> = OldJupyterServerServiceImpl::class.java
    // A missing service becomes a RuntimeException whose message names the class, its classloader
    // and the current client id, which is null when no client is set.
    return ApplicationManager.getApplication().getService(clazz) ?:
           throw RuntimeException("Cannot find service ${clazz.name} (classloader=${clazz.classLoader}, client=${ClientId.currentOrNull})")
  }
}
