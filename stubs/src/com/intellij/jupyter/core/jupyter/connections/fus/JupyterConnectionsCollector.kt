// Stand-in for the Jupyter core plug-in's usage statistics of connections: records nothing.
package com.intellij.jupyter.core.jupyter.connections.fus

enum class JupyterManagedStartResult { SUCCESS, PACKAGE_INSTALL_FAILED, NO_PROJECT_SDK, UNSUPPORTED_SDK, UNKNOWN_ERROR, PROCESS_STOPPED_ON_START, SERVER_ERROR }

object JupyterConnectionsCollector {
  fun logManagedServerStart(result: JupyterManagedStartResult) {}
  fun logManagedServerInitTime(durationMs: Long) {}
}
