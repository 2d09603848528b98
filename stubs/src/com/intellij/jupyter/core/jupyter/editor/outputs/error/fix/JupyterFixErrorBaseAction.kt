// Stand-in for the Jupyter core plug-in's base of the fixes of an error output.
package com.intellij.jupyter.core.jupyter.editor.outputs.error.fix

import com.intellij.jupyter.core.jupyter.nbformat.JupyterErrorOutput
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

abstract class JupyterFixErrorBaseAction : AnAction() {
  protected fun getErrorOutput(e: AnActionEvent): JupyterErrorOutput? = e.getData(NotebookDataContext.ERROR_OUTPUT)
}
