/*
 * Fills the Jupyter Variables tool window with one variables panel, and gives Python notebooks
 * their own variables panel.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.variables.common.JupyterVarsToolWindowPanel
import com.intellij.jupyter.core.jupyter.variables.common.NotebookVarsToolWindowPanelProvider
import com.intellij.jupyter.py.editor.isPythonNotebook
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory

/**
 * The Jupyter Variables tool window: the variables of the selected notebook.
 */
class JupyterVariablesToolWindowFactory : ToolWindowFactory, DumbAware {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    // A single panel per tool window follows whichever notebook is selected.
    val panel = JupyterVariableViewPanel(project)
    val content = ContentFactory.getInstance().createContent(panel, null, false)
    // The panel is disposed when its content is removed.
    Disposer.register(content, panel)
    toolWindow.contentManager.addContent(content)
  }
}

/**
 * The variables panel of Python notebooks.
 */
class PythonJupyterVarsToolWindowPanelProvider : NotebookVarsToolWindowPanelProvider {
  /**
   * Returns null for notebooks whose language is not the Python dialect, so they get no panel from
   * this provider.
   */
  override fun createPanel(project: Project, notebookFile: BackedNotebookVirtualFile): JupyterVarsToolWindowPanel? =
    if (notebookFile.isPythonNotebook) PythonJupyterVarsToolWindowPanel(project, notebookFile, null) else null
}
