// Stand-in for the Jupyter core plug-in's listeners of server configs; the remote-server listener hears configured servers only.
package com.intellij.jupyter.core.jupyter.connections.settings.listeners

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig

interface JupyterConnectionSettingsListener {
  fun connectionAdded(config: JupyterServerConfig) {}
  fun connectionRemoved(config: JupyterServerConfig) {}
  fun connectionUpdated(old: JupyterServerConfig, new: JupyterServerConfig) {}
}

interface JupyterRemoteServersSettingsListener : JupyterConnectionSettingsListener {
  fun remoteChanged(old: JupyterConfiguredServerConfig?, config: JupyterConfiguredServerConfig?)

  override fun connectionAdded(config: JupyterServerConfig) {
    if (config is JupyterConfiguredServerConfig) remoteChanged(null, config)
  }

  override fun connectionRemoved(config: JupyterServerConfig) {
    if (config is JupyterConfiguredServerConfig) remoteChanged(config, null)
  }

  override fun connectionUpdated(old: JupyterServerConfig, new: JupyterServerConfig) {
    if (old is JupyterConfiguredServerConfig || new is JupyterConfiguredServerConfig) {
      remoteChanged(old as? JupyterConfiguredServerConfig, new as? JupyterConfiguredServerConfig)
    }
  }
}
