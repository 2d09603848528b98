/*
 * Remembers the local workspace path of the Jupyter server behind one connection. It starts from
 * the connection's localWorkspaceRootPath. If that is missing, getOrCalculate asks
 * JupyterLocalServerDiscoverer for a server matching the connection URI and stores that server's
 * path. A connection-status change on the same parameters clears the discovered flag so that the
 * lookup can run again.
 */
package com.intellij.jupyter.py.connections.server.discover

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.client.JupyterConnectionEvents
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.nio.file.Path

class JupyterServerPathProvider(
  val connectionParameters: JupyterConnectionParameters,
) : Disposable.Default {
  private var cachedLocalPath: Path? = null
  /**
   * Records that a lookup already ran, even if it found nothing, so failed lookups are not
   * repeated.
   */
  private var isDiscoveredAlready: Boolean = false

  init {
    cachedLocalPath = connectionParameters.localWorkspaceRootPath

    JupyterConnectionEvents.subscribeOnConnectionStatusChange(this, object : JupyterConnectionEvents {
      override fun connectionStatusChanged(connectionParameters: JupyterConnectionParameters, newStatus: JupyterConnectionStatus) {
        // Status events for other connections are ignored.
        if (connectionParameters != this@JupyterServerPathProvider.connectionParameters) return
        isDiscoveredAlready = false
      }
    })
  }

  fun getCachedServerPath(): Path? {
    return cachedLocalPath
  }

  suspend fun getOrCalculate(project: Project): Path? {
    // Once a path is cached, it is returned for good; resetting the flag has no effect then.
    if (cachedLocalPath != null) {
      return cachedLocalPath
    }

    // Reached only when the cached path is null, so this returns null without running discovery
    // again until the status changes.
    if (isDiscoveredAlready) {
      return cachedLocalPath
    }

    cachedLocalPath = connectionParameters.localWorkspaceRootPath ?: run {
      val discoveredServer = JupyterLocalServerDiscoverer.getInstance(project).getDiscovered(connectionParameters.uri)
      discoveredServer?.path
    }
    isDiscoveredAlready = true
    return cachedLocalPath
  }
}
