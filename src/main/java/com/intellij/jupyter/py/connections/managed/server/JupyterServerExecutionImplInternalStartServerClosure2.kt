/*
 * Coroutine body that hands a managed server's process handler to a callback and then starts its
 * notification.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import kotlinx.coroutines.CoroutineScope

internal class JupyterServerExecutionImplInternalStartServerClosure2(
  private val onBeforeStartNotify: (JupyterManagedServerProcessHandler) -> Unit,
  private val processHandler: JupyterManagedServerProcessHandler
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The callback gets the handler before startNotify is called on it.
    onBeforeStartNotify(processHandler)
    processHandler.startNotify()
  }
}
