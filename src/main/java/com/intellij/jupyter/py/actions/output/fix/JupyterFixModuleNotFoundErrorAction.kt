/*
 * Offers to install the package behind a ModuleNotFoundError shown in a notebook cell output.
 * update shows the action, labelled with the package name, only when the error name matches and an
 * editor, project, Python SDK, context component and offered package all exist. actionPerformed
 * repeats these lookups, also needs the mouse position, and starts the install with a popup
 * anchored there. The editor's SDK is tried before the project's.
 */
package com.intellij.jupyter.py.actions.output.fix

import com.intellij.jupyter.core.jupyter.editor.outputs.error.fix.JupyterFixErrorBaseAction
import com.intellij.jupyter.core.jupyter.helper.getContextComponent
import com.intellij.jupyter.core.jupyter.nbformat.JupyterErrorOutput
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.python.packaging.PyPackageInstallUtils
import com.jetbrains.python.sdk.getPythonSdk

class JupyterFixModuleNotFoundErrorAction : JupyterFixErrorBaseAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val jupyterErrorOutput = getErrorOutput(e) ?: return
    val editor = NotebookDataContext.getNotebookEditor(e.dataContext) ?: return
    val project = editor.project ?: return
    val sdk = editor.getPythonSdk() ?: project.getPythonSdk() ?: return
    val targetComponent = e.getContextComponent() ?: return
    val mousePosition = targetComponent.mousePosition ?: return
    val point = RelativePoint(targetComponent, mousePosition)
    val packageName = getPackageName(jupyterErrorOutput, project, sdk) ?: return
    PyPackageInstallUtils.invokeInstallPackage(project, sdk, packageName, point)
  }

  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // The action starts hidden, so any early return below leaves it unavailable.
    e.presentation.isEnabledAndVisible = false
    val error = getErrorOutput(e) ?: return
    if (error.ename != "ModuleNotFoundError") return
    val editor = NotebookDataContext.getNotebookEditor(e.dataContext) ?: return
    val project = editor.project ?: return
    val sdk = editor.getPythonSdk() ?: project.getPythonSdk() ?: return
    e.getContextComponent() ?: return
    val packageName = getPackageName(error, project, sdk) ?: return
    e.presentation.isEnabledAndVisible = true
    e.presentation.text = JupyterPyBundle.message("install.package.action.name", packageName)
  }

  private fun getPackageName(jupyterErrorOutput: JupyterErrorOutput, project: Project, sdk: Sdk): String? {
    val prefix = "No module named '"
    val evalue = jupyterErrorOutput.evalue
    if (evalue.startsWith(prefix)) {
      // Cut everything from the last quote on, leaving the module name
      val moduleName = evalue.removePrefix(prefix).dropLastWhile { it != '\'' }.dropLast(1)
      // A null result from this lookup propagates, so update hides the action and actionPerformed
      // does nothing.
      return PyPackageInstallUtils.offeredPackageForNotFoundModule(project, sdk, moduleName)
    }
    return null
  }
}
