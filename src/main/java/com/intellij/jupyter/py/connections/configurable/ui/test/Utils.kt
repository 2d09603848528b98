package com.intellij.jupyter.py.connections.configurable.ui.test

import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension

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

fun AnAction.createButton(dimension: Dimension = ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE): ActionButton {
  return ActionButton(this, null, "", dimension)
}
