/*
 * Suspending function object that shows the stop-or-keep-running prompt for a removed connection's
 * server and returns the pressed button's code.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.CoroutineScope

// Asks whether the server of a removed connection should be stopped
internal class OldJupyterServerServiceImplConnectionRemovedResClosure2x1x1(
  private val serverInfo: JupyterRuntimeManagedServerInfo,
) : suspend (CoroutineScope) -> Int {
  /**
   * Returns Messages.OK when the stop button is pressed and another code otherwise; being a modal
   * dialog, it needs to run on the UI thread.
   */
  override suspend fun invoke(scope: CoroutineScope): Int {
    return writeIntentReadAction {
      Messages.showOkCancelDialog(null,
                                  JupyterBundle.message("dialog.connection.removed.stop.server.action.message", serverInfo.displayName),
                                  JupyterBundle.message("dialog.connection.settings.removed.title"),
                                  JupyterBundle.message("dialog.connection.settings.changed.stop.button"),
                                  JupyterBundle.message("dialog.connection.settings.changed.restart.keep.running"),
                                  Messages.getQuestionIcon())
    }
  }
}
