// Stand-in for IntelliJ Platform's DumbAwareAction: an action that also runs while indexing.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import javax.swing.Icon

abstract class DumbAwareAction(text: String? = null, description: String? = null, icon: Icon? = null) : AnAction(text, description, icon), DumbAware {
  companion object {
    @JvmStatic
    fun create(text: String?, icon: Icon?, actionPerformed: (AnActionEvent) -> Unit): DumbAwareAction =
      object : DumbAwareAction(text, null, icon) {
        override fun actionPerformed(e: AnActionEvent) = actionPerformed(e)
      }
  }
}
