/*
 * Reports a debug session that could not start: it switches to the EDT and shows a modal error
 * dialog with the exception's message.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Shows why the debug session could not start.
internal class JupyterDebugActionActionPerformedClosure2(
  private val project: Project,
  private val error: JupyterExecutionException,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The dialog is modal Swing UI, so it must run on the EDT whichever dispatcher runs this block.
   */
  override suspend fun invoke(scope: CoroutineScope) = withContext(Dispatchers.EDT) {
    Messages.showErrorDialog(project, error.message, JupyterBundle.message("Jupyter.debugger.start.error.title"))
  }
}
