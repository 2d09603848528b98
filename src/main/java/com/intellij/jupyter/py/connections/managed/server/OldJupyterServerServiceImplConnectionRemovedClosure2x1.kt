package com.intellij.jupyter.py.connections.managed.server

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.openapi.application.EDT
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Processes the case when the connection of a running managed server is removed:
 * the server is terminated or detached depending on the choice obtained on the EDT.
 */
internal class OldJupyterServerServiceImplConnectionRemovedClosure2x1(
  private val service: OldJupyterServerServiceImpl,
  private val serverInfo: JupyterRuntimeManagedServerInfo,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The dialog is shown by the closure on the EDT; the result is the button code it returns.
    val result = withContext(Dispatchers.EDT, OldJupyterServerServiceImplConnectionRemovedResClosure2x1x1(serverInfo))

    val option =
      when (result) {
        // Only an explicit YES terminates the server; any other answer, including closing the
        // dialog, detaches it instead.
        Messages.YES -> ProcessCloseConfirmation.TERMINATE
        else -> ProcessCloseConfirmation.DISCONNECT
      }
    service.stopOrDetach(serverInfo, option)
  }
}
