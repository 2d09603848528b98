// Stand-in for IntelliJ Platform's toolbar buttons: a button that performs an action.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import java.awt.Dimension
import javax.swing.JButton

class ActionButton(val action: AnAction, presentation: Presentation?, place: String, minimumSize: Dimension) :
  JButton((presentation ?: action.templatePresentation).text, (presentation ?: action.templatePresentation).icon)
