// Stand-in for the Jupyter core plug-in's notebook editor actions: enabled in a notebook editor when their providers agree.
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

abstract class JupyterEditorActionBase : AnAction() {
  protected open fun createActionUpdater(): JupyterActonUpdater = JupyterActonUpdater()

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = createActionUpdater().isEnabledAndVisible(this, e)
  }
}
