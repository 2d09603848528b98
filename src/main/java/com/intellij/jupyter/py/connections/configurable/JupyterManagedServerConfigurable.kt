/*
 * Edits one managed Jupyter server config through a form whose inputs are bound to four
 * AtomicProperty values. reset copies savedSettings into those properties, and the form fields and
 * the environment component follow the properties. getSettingsFromUI rebuilds a config by copying
 * savedSettings with the property values, so any field the form does not edit is kept.
 * isPanelModified compares that copy with savedSettings, and saveSettings replaces savedSettings
 * and passes it to the connection settings manager.
 */
package com.intellij.jupyter.py.connections.configurable

import com.intellij.execution.ExecutionBundle
import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.plus

/**
 * Configurable for managed Jupyter server settings
 */
class JupyterManagedServerConfigurable(val project: Project, override var savedSettings: JupyterManagedServerConfig) :
  JupyterServerConfigurable<JupyterManagedServerConfig>(null) {

  /**
   * getDisplayName reads name, so the displayed name reflects unsaved edits.
   */
  private val name = AtomicProperty("")
  private val argv = AtomicProperty("")
  /**
   * envs has no bindText; createEnvComponent links it to the environment variables field by hand.
   */
  private val envs = AtomicProperty<Map<String, String>>(mapOf())
  private val password = AtomicProperty("")

  override val formPanel: DialogPanel by lazy {
    panel {
      row {
        // Every label shares width group "A" so the inputs line up; rows with an empty label put
        // hint comments under the environment and password inputs.
        label(JupyterBundle.message("Jupyter.managed.server.settings.name")).widthGroup("A")
        textField().bindText(name).align(AlignX.FILL + AlignY.TOP)
      }
      row {
        label(JupyterBundle.message("Jupyter.managed.server.settings.command.line.arguments")).widthGroup("A")
        expandableTextField().bindText(argv).align(AlignX.FILL + AlignY.TOP)
      }
      row {
        label(JupyterBundle.message("Jupyter.managed.server.settings.environment.variables")).widthGroup("A")
        cell(createEnvComponent()).align(AlignX.FILL + AlignY.TOP)
      }.bottomGap(BottomGap.NONE)
      row {
        label("").widthGroup("A")
        cell(createComment(ExecutionBundle.message("environment.variables.fragment.hint"))).resizableColumn().align(AlignX.FILL)
      }.topGap(TopGap.NONE).bottomGap(BottomGap.SMALL)
      row {
        label(JupyterBundle.message("Jupyter.managed.server.settings.password")).widthGroup("A")
        passwordField().bindText(password).align(AlignX.FILL + AlignY.TOP)
      }.topGap(TopGap.NONE)
      row {
        label("").widthGroup("A")
        cell(createComment(JupyterBundle.message("Jupyter.managed.server.settings.password.hint"))).resizableColumn().align(AlignX.FILL)
      }.topGap(TopGap.NONE).bottomGap(BottomGap.NONE)
    }
  }

  /**
   * A blank or whitespace-only name, for example "  ", shows the bundle's placeholder name
   * instead.
   */
  override fun getDisplayName(): String = name.get().ifBlank { JupyterBundle.message("jupyter.server.list.empty.configured.name") }

  override fun saveSettings() {
    // savedSettings is replaced before it is stored, so isPanelModified returns false right after
    // a save.
    savedSettings = getSettingsFromUI()
    JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(savedSettings)
  }

  /**
   * Relies on equality between configs: a copy holding the same values counts as unmodified.
   */
  override fun isPanelModified(): Boolean = savedSettings != getSettingsFromUI()

  override fun reset() {
    argv.set(savedSettings.argv)
    envs.set(savedSettings.environmentVariables)
    name.set(savedSettings.name)
    password.set(savedSettings.password)
    super.reset()
  }

  private fun createEnvComponent(): EnvironmentVariablesTextFieldWithBrowseButton {
    val component = EnvironmentVariablesTextFieldWithBrowseButton()
    // Breaks the update loop: an edit in the field sets envs, and without this flag afterChange
    // would write the same map back into the field.
    var isInvokedFromUI = false
    component.addChangeListener {
      isInvokedFromUI = true
      envs.set(component.envs)
      isInvokedFromUI = false
    }
    // Seeds the field with the current value; later programmatic changes, such as those from
    // reset, arrive through afterChange.
    component.envs = envs.get()
    envs.afterChange {
      if (!isInvokedFromUI) {
        component.envs = it
      }
    }
    return component
  }

  private fun getSettingsFromUI(): JupyterManagedServerConfig {
    // copy keeps every field of savedSettings that the form does not edit.
    return savedSettings.copy(
      name = name.get(),
      argv = argv.get(),
      environmentVariables = envs.get(),
      password = password.get(),
    )
  }
}
