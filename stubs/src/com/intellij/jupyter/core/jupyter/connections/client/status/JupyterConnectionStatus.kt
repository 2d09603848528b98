// Stand-in for the Jupyter core plug-in's status of a connection to a server.
package com.intellij.jupyter.core.jupyter.connections.client.status

sealed class JupyterConnectionStatus {
  object NotStarted : JupyterConnectionStatus()
  object Success : JupyterConnectionStatus()
  class Failed(val exception: Throwable) : JupyterConnectionStatus()
}
