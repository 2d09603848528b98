// Stand-in for the Jupyter core plug-in's settings: helpers upload and inline values; changes published with the old and new settings.
package com.intellij.jupyter.core.editor.settings

import com.intellij.util.messages.Topic

enum class JupyterShowInlineValuesSettingMode { ENTIRE_NOTEBOOK, CURRENT_CELL }

fun interface JupyterDSSettingsChangeListener {
  fun settingsChanged(old: JupyterDSSettings, new: JupyterDSSettings)
}

@JvmField
val JUPYTER_DS_SETTINGS_TOPIC: Topic<JupyterDSSettingsChangeListener> = Topic("Jupyter settings", JupyterDSSettingsChangeListener::class.java)

data class JupyterDSSettings(
  var uploadLibsToRemoteServer: Boolean = true,
  var showInlineValues: Boolean = true,
  var showInlineValuesMode: JupyterShowInlineValuesSettingMode = JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK,
) {
  companion object {
    private val instance = JupyterDSSettings()

    @JvmStatic
    fun getInstance(): JupyterDSSettings = instance
  }
}
