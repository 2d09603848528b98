// Stand-in for the Jupyter core plug-in's presentation modifier of notebook actions: the stand-in changes nothing.
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

object JupyterActionPresentationModifier {
  @JvmStatic
  fun modifyPresentationIfRequired(action: AnAction, e: AnActionEvent) {}
}
