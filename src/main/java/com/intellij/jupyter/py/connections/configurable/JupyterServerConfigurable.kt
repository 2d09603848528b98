package com.intellij.jupyter.py.connections.configurable

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JLabel

/**
 * The form of one server config in the Jupyter server settings: reset from [savedSettings], modified while the form differs from them,
 * applied by saving the form's config.
 */
abstract class JupyterServerConfigurable<T : JupyterServerConfig>(parentDisposable: Disposable?) : Disposable {
  abstract var savedSettings: T

  abstract val formPanel: DialogPanel

  init {
    // With a parent, the configurable is disposed with it. Passing null leaves registration to the
    // caller, as the settings dialog does.
    parentDisposable?.let { Disposer.register(it, this) }
  }

  abstract fun getDisplayName(): String

  protected abstract fun saveSettings()

  protected abstract fun isPanelModified(): Boolean

  /**
   * Copies the bound values into the form's components.
   */
  open fun reset() = formPanel.reset()

  fun isModified(): Boolean = isPanelModified()

  fun apply() {
    // Pushes the fields into the bound properties first, so saveSettings reads the current input.
    formPanel.apply()
    saveSettings()
  }

  protected fun createComment(text: String): JComponent = JLabel(text).apply { font = font.deriveFont(Font.ITALIC) }

  /**
   * Nothing to release here; subclasses use the disposable as a parent.
   */
  override fun dispose() {}
}
