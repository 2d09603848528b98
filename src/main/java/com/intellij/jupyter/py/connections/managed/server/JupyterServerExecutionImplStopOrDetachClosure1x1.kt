/*
 * Coroutine body that ends a managed server's process according to the close decision: terminate,
 * detach, or on an unresolved ASK, log an error and terminate.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope

internal class JupyterServerExecutionImplStopOrDetachClosure1x1(
  private val decision: ProcessCloseConfirmation,
  private val processHandler: JupyterManagedServerProcessHandler
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    when (decision) {
      // If closed, then terminated
      ProcessCloseConfirmation.ASK -> {
        // ASK means no choice was made, so it is reported as an error and then treated like
        // TERMINATE.
        Logger.getInstance(JupyterServerExecutionImpl::class.java).error("Should choose terminate or detach, managed server is terminated")
        processHandler.destroyProcess()
      }
      ProcessCloseConfirmation.TERMINATE -> {
        processHandler.destroyProcess()
      }
      ProcessCloseConfirmation.DISCONNECT -> {
        // Detaching leaves the server process running and only releases the handler's hold on it.
        processHandler.detachProcess()
      }
    }
  }
}
