// Stand-in for the Jupyter core plug-in's server settings: the configs (the default managed one first, its arguments and password
// from -Djupyter.managed.argv and -Djupyter.managed.password as if saved, the configured servers from -Djupyter.configured=URL[,URL]),
// and the config of each notebook.
package com.intellij.jupyter.core.jupyter.connections.settings

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.listeners.JupyterConnectionSettingsListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

@Service
class JupyterConnectionSettingsManager {
  /**
   * Configs added, changed or removed here live only in memory and are lost when the JVM exits,
   * whereas the real manager keeps server configs in the IDE's saved settings across restarts.
   */
  private val configs = CopyOnWriteArrayList<JupyterServerConfig>(listOf(
    JupyterManagedServerConfig.DEFAULT.copy(argv = System.getProperty("jupyter.managed.argv", ""), password = System.getProperty("jupyter.managed.password", ""))) +
    System.getProperty("jupyter.configured", "").split(',').filter { it.isNotBlank() }.map { JupyterConfiguredServerConfig.new(it) })
  private val fileConfigs = ConcurrentHashMap<String, String>()

  val allConfigs: List<JupyterServerConfig> get() = configs.toList()

  /** The authorities of the configured servers. */
  val knownAuthorities: List<String> get() = configs.filterIsInstance<JupyterConfiguredServerConfig>().map { it.authority }.distinct()

  fun getConfig(id: String?): JupyterServerConfig? = configs.find { it.id == id }

  fun addOrUpdateConfig(config: JupyterServerConfig) {
    val old = getConfig(config.id)
    if (old == config) return
    if (old == null) configs += config else configs[configs.indexOf(old)] = config
    val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(JUPYTER_CONFIGS_TOPIC)
    if (old == null) publisher.connectionAdded(config) else publisher.connectionUpdated(old, config)
  }

  fun removeConfig(id: String) {
    val old = getConfig(id) ?: return
    configs -= old
    ApplicationManager.getApplication().messageBus.syncPublisher(JUPYTER_CONFIGS_TOPIC).connectionRemoved(old)
  }

  fun setConfigForFile(file: VirtualFile, configId: String) {
    fileConfigs[file.path] = configId
  }

  fun setConfigForFile(file: VirtualFile, config: JupyterServerConfig) = setConfigForFile(file, config.id)

  fun getConfigForVirtualFile(file: VirtualFile?, project: Project): JupyterServerConfig? = file?.let { getConfigForVirtualFileOrDefault(it, project) }

  fun getConfigForVirtualFileOrDefault(file: VirtualFile, project: Project): JupyterServerConfig =
    fileConfigs[file.path]?.let(::getConfig) ?: configs.first()

  fun getConnectionSettingsForAuthority(authority: String): JupyterConfiguredServerConfig? =
    configs.filterIsInstance<JupyterConfiguredServerConfig>().find { it.authority == authority }

  companion object {
    @JvmField
    val JUPYTER_CONFIGS_TOPIC: Topic<JupyterConnectionSettingsListener> = Topic("Jupyter configs", JupyterConnectionSettingsListener::class.java)

    @JvmStatic
    fun getInstance(): JupyterConnectionSettingsManager = ApplicationManager.getApplication().getService(JupyterConnectionSettingsManager::class.java)
  }
}
