// Stand-in for IntelliJ Platform's tool window panel: a toolbar and a content.
package com.intellij.openapi.ui

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The borderless argument is ignored in this stub; the platform panel uses it to decide its
 * border.
 */
open class SimpleToolWindowPanel(private val vertical: Boolean, borderless: Boolean) : JPanel(BorderLayout()) {
  private var contentComponent: JComponent? = null
  val content: JComponent? get() = contentComponent

  var toolbar: JComponent? = null
    set(value) {
      field?.let { remove(it) }
      field = value
      value?.let { add(it, if (vertical) BorderLayout.NORTH else BorderLayout.WEST) }
    }

  fun setContent(component: JComponent) {
    contentComponent?.let { remove(it) }
    contentComponent = component
    add(component, BorderLayout.CENTER)
  }
}

object OnePixelDivider {
  @JvmField val BACKGROUND: java.awt.Color = java.awt.Color.LIGHT_GRAY
}
