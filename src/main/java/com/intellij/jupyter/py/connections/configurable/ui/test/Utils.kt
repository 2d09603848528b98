/*
 * Swing helpers for the connection test UI: replacing the component in a BorderLayout region,
 * making an ActionButton from an AnAction, and building a read-only error details panel. All four
 * region setters delegate to setBorderLayoutComponent.
 */
package com.intellij.jupyter.py.connections.configurable.ui.test

import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextArea

/**
 * BEFORE_LINE_BEGINS follows component orientation: it is the left side in left-to-right layouts.
 */
fun Container.setLineStartComponent(component: Component?) {
  setBorderLayoutComponent(component, BorderLayout.BEFORE_LINE_BEGINS)
}

fun Container.setLineEndComponent(component: Component?) {
  setBorderLayoutComponent(component, BorderLayout.AFTER_LINE_ENDS)
}

fun Container.setNorthComponent(component: Component?) {
  setBorderLayoutComponent(component, BorderLayout.NORTH)
}

fun Container.setCenterComponent(component: Component?) {
  setBorderLayoutComponent(component, BorderLayout.CENTER)
}

/**
 * Does nothing unless the layout is a BorderLayout. The old occupant of the region is removed
 * first so it does not stay as a hidden child; passing null just clears the region.
 */
fun Container.setBorderLayoutComponent(component: Component?, constraints: Any) {
  val layout = (layout as? BorderLayout) ?: return
  val currentComponent = layout.getLayoutComponent(constraints)
  if (currentComponent != null) {
    remove(currentComponent)
  }
  if (component != null) {
    add(component, constraints)
  }
}

/**
 * Uses an empty place string; the button's size defaults to the standard toolbar minimum.
 */
fun AnAction.createButton(dimension: Dimension = ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE): ActionButton {
  return ActionButton(this, null, "", dimension)
}

/**
 * The details of a failed test of a connection: the error, what else is known of it, and its causes.
 */
fun createErrorPanel(error: Throwable?, additionalErrorDescription: String?): JComponent {
  // Walks the chain from the error's cause down until a null cause, formatting each as
  // "SimpleName: message".
  val causes = generateSequence(error?.cause) { it.cause }.map { "${it.javaClass.simpleName}: ${it.message}" }
  // Order is the top message, then the extra description, then the causes; distinct drops repeats.
  // For example, "timeout" with cause IOException("refused") gives "timeout\nIOException:
  // refused". With both arguments null, the text is empty.
  val text = (listOfNotNull(error?.message, additionalErrorDescription) + causes).distinct().joinToString("\n")
  return JPanel(BorderLayout()).apply { add(JTextArea(text).apply { isEditable = false }, BorderLayout.CENTER) }
}
