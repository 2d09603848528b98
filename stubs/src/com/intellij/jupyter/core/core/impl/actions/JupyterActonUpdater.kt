// Stand-in for the Jupyter core plug-in's action updater: a notebook editor in the context, and each provider's yes.
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class JupyterActonUpdater(private val providers: List<(AnAction?, AnActionEvent) -> Boolean> = emptyList()) {
  class Builder internal constructor() {
    internal val providers = mutableListOf<(AnAction?, AnActionEvent) -> Boolean>()
    fun addEnabledAndVisibleProvider(provider: (AnAction?, AnActionEvent) -> Boolean) { providers += provider }
  }

  fun derive(block: Builder.() -> Unit): JupyterActonUpdater = JupyterActonUpdater(providers + Builder().apply(block).providers)

  fun isEnabledAndVisible(action: AnAction?, e: AnActionEvent): Boolean =
    NotebookDataContext.getNotebookEditor(e.dataContext) != null && providers.all { it(action, e) }
}
