/*
 * Shows a modal error dialog when a managed server could not be run or connected to. The message
 * holds the handler's command line and the error output it collected. It runs as a suspend block
 * and does not use its scope.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.CoroutineScope

// Shows what the server printed when it could not be run or connected to.
internal class JupyterServerExecutionImplOnServerErrorClosure(
  private val project: Project,
  private val handler: JupyterManagedServerProcessHandler,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The error output is trimmed so blank lines around it don't pad the message.
    Messages.showErrorDialog(project, JupyterPyBundle.message("jupyter.server.error.message", handler.commandLine, handler.collectErrorData().trim()),
                             JupyterPyBundle.message("jupyter.server.start.failed.title"))
  }
}
