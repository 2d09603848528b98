// Stand-in for the Jupyter core plug-in's notebook session: a session of the server (api/sessions) with its kernel.
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.project.Project

class JupyterNotebookSession(
  val project: Project,
  val virtualFile: BackedNotebookVirtualFile?,
  val jupyterServer: JupyterServer,
  val sessionId: String,
  val kernelId: String,
  val kernelSpec: JupyterKernelSpec,
) {
  val kernelClient: JupyterKernelClient by lazy { JupyterKernelClient(jupyterServer, kernelId, sessionId) }

  fun sendMessage(message: JupyterMessage, callback: JupyterExecutionCallbackAdapter) = kernelClient.sendMessage(message, callback)

  override fun toString() = "session $sessionId of ${virtualFile?.file?.name} (${kernelSpec.name})"
}
