/*
 * Shows the open-console action only when a console can be made, and opens the console for the
 * selected notebook.
 */
package com.intellij.jupyter.py.jupyterConsole.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys

/**
 * Opens the Jupyter console on the kernel of the notebook; a configured server is checked first.
 */
class JupyterOpenConsoleAction : JupyterBaseConsoleAction() {
  override fun update(e: AnActionEvent) {
    // Hidden, not merely disabled, when canCreateConsole says no.
    e.presentation.isEnabledAndVisible = canCreateConsole(e)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // Does nothing unless a project is present and the selected file is a backed notebook.
    val notebookFile = e.getData(CommonDataKeys.VIRTUAL_FILE)?.let { BackedNotebookVirtualFile.takeIfBacked(it) } ?: return
    val config = getCurrentServerConfig(e)
    // A configured server is checked before the console opens; any other configuration opens the
    // console at once.
    if (config is JupyterConfiguredServerConfig) executeWithServerCheck(config, project) { openConsole(project, notebookFile) }
    else openConsole(project, notebookFile)
  }
}
