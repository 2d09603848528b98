/*
 * Starts a managed Jupyter server inside a cancellable background progress task. It passes
 * callbacks to the execution so the tool window, module listeners and IDE notifications follow the
 * server's lifecycle. The callbacks cover the created process handler, the successful start and
 * the stop.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.server.ui.notifyJupyterServerStarted
import com.intellij.jupyter.core.jupyter.server.ui.notifyJupyterServerTerminated
import com.intellij.jupyter.py.connections.managed.toolwindow.JupyterServerToolWindowService
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import kotlinx.coroutines.CoroutineScope

internal class OldJupyterServerServiceImplStartManagedServerClosure2(
  private val project: Project,
  private val settings: JupyterManagedServerConfig,
  private val execution: JupyterServerExecutionImpl,
  private val managedServerConfiguration: JupyterRuntimeManagedServerInfo,
  private val module: Module,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val caption = JupyterBundle.message("Jupyter.managed.server.starting", settings.name)
    // The caption includes the settings name. cancellable = true lets the user cancel the start
    // from the progress UI.
    withBackgroundProgress(project, caption, cancellable = true) {
      // The callbacks are passed in order: process handler ready, server started with params,
      // server stopped.
      execution.startServer(
        managedServerConfiguration,
        settings,
        { processHandler ->
          project.getService(JupyterServerToolWindowService::class.java).setupTabInToolbar(processHandler, managedServerConfiguration)
        },
        { params ->
          OldJupyterServerServiceImpl.startManagedServerPublisher(module)?.managedServerStarted(execution, params)
          // This notification is shown even when the publisher lookup returns null.
          project.notifyJupyterServerStarted(params)
        },
        { isDestroyed ->
          OldJupyterServerServiceImpl.startManagedServerPublisher(module)?.managedServerStopped(execution)
          // The isDestroyed flag from the execution is passed unchanged to the termination
          // notification.
          project.notifyJupyterServerTerminated(isDestroyed)
        },
      )
    }
  }
}
