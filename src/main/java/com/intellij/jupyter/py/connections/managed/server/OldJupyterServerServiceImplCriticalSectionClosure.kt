package com.intellij.jupyter.py.connections.managed.server

import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo

/**
 * Holds the mutable state shared by the service; its fields have no synchronization of their own.
 */
class OldJupyterServerServiceImplCriticalSectionClosure internal constructor() {
  /**
   * servers to which a connection is established
   */
  var currentExecutions: MutableMap<JupyterRuntimeManagedServerInfo, JupyterServerExecutionImpl> = mutableMapOf()

  /**
   * True if the given service was disposed
   */
  var isDisposed: Boolean = false
}
