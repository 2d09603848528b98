/*
 * Asks the user whether to restart a managed server whose settings changed while it kept running
 * with the old parameters. If the user confirms, the server is terminated and then started again
 * with the new config. If the user declines, nothing changes and the server keeps running.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Processes the case when the config of a server is detected to be changed in the settings
 * but the server is still running with the old parameters.
 */
internal class OldJupyterServerServiceImplConnectionUpdatedClosure2x1(
  private val service: OldJupyterServerServiceImpl,
  private val serverInfo: JupyterRuntimeManagedServerInfo,
  private val newConfig: JupyterServerConfig,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The dialog result is a button code, so only Messages.OK leads to a restart.
    when (
      val result = withContext(Dispatchers.EDT) {
        // The modal dialog is shown under a write-intent read action on the EDT, and its return
        // value becomes the result.
        writeIntentReadAction {
          Messages.showOkCancelDialog(
            null,
            JupyterBundle.message("dialog.connection.is.change.restart.server.action.message", serverInfo.displayName),
            JupyterBundle.message("dialog.connection.settings.changed.title"),
            JupyterBundle.message("dialog.connection.settings.changed.restart.button"),
            JupyterBundle.message("dialog.connection.settings.changed.restart.keep.running"),
            Messages.getQuestionIcon(),
          )
        }
      }
    ) {
      // join() waits until termination finishes, so the new server does not start while the old
      // process is still stopping.
      Messages.OK ->
        service.stopOrDetach(serverInfo, ProcessCloseConfirmation.TERMINATE).join()
      else -> return
    }

    // A config that is not a JupyterManagedServerConfig falls back to
    // JupyterManagedServerConfig.DEFAULT instead of failing.
    service.startManagedServer(serverInfo, (newConfig as? JupyterManagedServerConfig) ?: JupyterManagedServerConfig.DEFAULT)
  }
}
