// Stand-in for the Jupyter core plug-in's states of a managed server.
package com.intellij.jupyter.core.jupyter.connections.managed.state

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters

abstract class JupyterServerState {
  open val isFinished: Boolean get() = false
}

object JupyterServerStopped : JupyterServerState()
object JupyterServerPackageInstalling : JupyterServerState()
object JupyterServerStarting : JupyterServerState()
data class JupyterServerStarted(val connectionParameters: JupyterConnectionParameters) : JupyterServerState()
data class JupyterServerFinished(val isExceptional: Boolean) : JupyterServerState() {
  override val isFinished: Boolean get() = true
}
