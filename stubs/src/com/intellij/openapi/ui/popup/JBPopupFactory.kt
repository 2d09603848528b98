// Stand-in for IntelliJ Platform's popups: a component shown below another; headless it is printed.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.ui.DialogAnswers
import com.intellij.openapi.ui.HeadlessDialogs
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JOptionPane

class JBPopup internal constructor(private val content: JComponent) {
  /**
   * Under a display, this shows a modal message dialog over the component, not a popup placed
   * beneath it as the platform does.
   */
  fun showUnderneathOf(component: Component) =
    if (DialogAnswers.isHeadless) println("[popup] ${HeadlessDialogs.describe(content)}") else JOptionPane.showMessageDialog(component, content)
}

class ComponentPopupBuilder internal constructor(private val content: JComponent) {
  fun setRequestFocus(value: Boolean) = this
  fun setModalContext(value: Boolean) = this
  fun setCancelKeyEnabled(value: Boolean) = this
  fun setCancelOnClickOutside(value: Boolean) = this
  fun setLocateWithinScreenBounds(value: Boolean) = this
  fun setResizable(value: Boolean) = this
  fun setFocusable(value: Boolean) = this
  fun createPopup(): JBPopup = JBPopup(content)
}

class JBPopupFactory private constructor() {
  fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?) = ComponentPopupBuilder(content)

  companion object {
    private val instance = JBPopupFactory()

    @JvmStatic
    fun getInstance(): JBPopupFactory = instance
  }
}
