/*
 * Edits a server reached by URL. The form binds a URL field and a token password field to two
 * properties, and getSettingsFromUI derives from them, on demand, the config the form stands for.
 * reset copies the saved config into the properties, isPanelModified compares the derived config
 * with the saved one, and saveSettings stores it through the settings manager. The test and
 * discover buttons work in the background and write their results back on the EDT.
 */
package com.intellij.jupyter.py.connections.configurable

import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterConnectionError
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.py.connections.configurable.ui.JupyterDiscoveredServerChooser
import com.intellij.jupyter.py.connections.configurable.ui.test.StatusIndicator
import com.intellij.jupyter.py.connections.configurable.ui.test.status.TestConnectionStatus
import com.intellij.jupyter.py.connections.configured.JupyterConfiguredUtil
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * Configurable of a server configured by URL: the URL and token, a test of the connection, and the discovery of local servers.
 */
class JupyterConfiguredServerConfigurable(val project: Project, override var savedSettings: JupyterConfiguredServerConfig) :
  JupyterServerConfigurable<JupyterConfiguredServerConfig>(null) {

  /**
   * These properties hold the form's text; bindText keeps them and the fields in step, so setting
   * a property updates the shown field.
   */
  private val url = AtomicProperty("")
  private val token = AtomicProperty("")
  /**
   * Starts as NotTested; testConnection moves it to InProgress, then to Success or Failed.
   */
  private val statusIndicator = StatusIndicator(TestConnectionStatus.NotTested)

  /**
   * The panel is built on first access, at the latest when reset calls formPanel.reset().
   */
  override val formPanel: DialogPanel by lazy {
    panel {
      row {
        // Labels in width group "A" share one width, so both fields start at the same column.
        label(JupyterPyBundle.message("configured.server.url")).widthGroup("A")
        textField().bindText(url).align(AlignX.FILL)
      }
      row {
        label(JupyterPyBundle.message("configured.server.token")).widthGroup("A")
        passwordField().bindText(token).align(AlignX.FILL)
      }
      row {
        button(JupyterPyBundle.message("configured.server.test.connection")) { testConnection() }
        button(JupyterPyBundle.message("configured.server.discover")) { discover() }
        cell(JPanel(BorderLayout()).also { statusIndicator.addControls(it) })
      }
    }
  }

  /**
   * Taken from the saved config; the form has no name field.
   */
  override fun getDisplayName(): String = savedSettings.name

  override fun saveSettings() {
    // savedSettings is replaced first, so the manager receives the form's values under the id that
    // copy kept.
    savedSettings = getSettingsFromUI()
    JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(savedSettings)
  }

  /**
   * Compared with equals, so a URL that parses to the same URL and token counts as unmodified.
   */
  override fun isPanelModified(): Boolean = savedSettings != getSettingsFromUI()

  override fun reset() {
    url.set(savedSettings.url)
    // A saved config whose auth is not a token shows an empty token field.
    token.set((savedSettings.authParams as? JupyterTokenAuthParams)?.token.orEmpty())
    // The panel's own reset runs after the properties are set.
    super.reset()
  }

  /** The config of the form; a token in the URL is taken when the token field is empty. */
  private fun getSettingsFromUI(): JupyterConfiguredServerConfig {
    // Parsing the URL text can yield a token carried in the URL; parsed.url is the URL the config
    // keeps.
    val parsed = JupyterConfiguredServerConfig.new(url.get())
    // A typed token wins. With an empty field, the token parsed from the URL is used, which may be
    // none.
    val authParams = token.get().ifEmpty { null }?.let { JupyterTokenAuthParams(it) } ?: parsed.authParams
    // copy keeps the saved id and name, so the form changes only the URL and the auth.
    return savedSettings.copy(url = parsed.url, authParams = authParams)
  }

  private fun testConnection() {
    // Shown at once on the calling thread, before the background check starts.
    statusIndicator.updateStatus(TestConnectionStatus.InProgress)
    // The config is read from the form now, so edits made during the test don't change what is
    // tested.
    val config = getSettingsFromUI()
    launchBackground {
      val status = try {
        // Only a JupyterConnectionError becomes Failed; any other exception is not caught here.
        JupyterConfiguredUtil.verifyAndGetConfig(config)
        TestConnectionStatus.Success
      }
      catch (e: JupyterConnectionError) {
        TestConnectionStatus.Failed(e)
      }
      // The indicator is Swing, so its update goes back to the EDT.
      withContext(Dispatchers.EDT) { statusIndicator.updateStatus(status) }
    }
  }

  private fun discover() {
    launchBackground {
      // This configurable is passed as the chooser's disposable. A null result (nothing found, or
      // the dialog cancelled) leaves the form unchanged.
      val server = JupyterDiscoveredServerChooser(project, this@JupyterConfiguredServerConfigurable).discoverAndChoose() ?: return@launchBackground
      withContext(Dispatchers.EDT) {
        // The properties are set on the EDT, which updates the bound fields; a server with no
        // token clears the token field.
        url.set(server.uri.toString())
        token.set(server.token.orEmpty())
      }
    }
  }
}
