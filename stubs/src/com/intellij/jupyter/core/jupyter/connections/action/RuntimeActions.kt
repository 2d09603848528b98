// Stand-in for the Jupyter core plug-in's runtime of an action's notebook.
package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys

fun AnActionEvent.getJupyterNotebookRuntimeSettings(): JupyterNotebookRuntimeSettings? {
  val project = project ?: return null
  return getData(CommonDataKeys.VIRTUAL_FILE)?.let { JupyterRuntimeService.getInstance(project).getRuntime(it) }
}
