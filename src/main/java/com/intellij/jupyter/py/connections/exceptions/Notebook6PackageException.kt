/*
 * Turns an outdated Jupyter notebook package into an error the user can resolve from a dialog,
 * either by upgrading the notebook package or by installing setuptools in the given SDK. resolve
 * shows the dialog on the EDT, with a message built from the Python and package versions. It then
 * runs the chosen install on Dispatchers.Default. Only the upgrade path reports its outcome to the
 * feature usage collector.
 */
package com.intellij.jupyter.py.connections.exceptions

import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.fus.JupyterInstallSource
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterResolvableException
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.notebooks.core.NotebooksCoreBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.ui.Messages
import com.jetbrains.python.packaging.PyPackageInstallUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Notebook6PackageException(val project: Project, val sdk: Sdk, private val pythonVersion: String, private val notebookPackageVersion: String) : JupyterResolvableException() {
  override val shouldNotLogAsFailed = true
  override fun resolve() {
    launchEdt {
      val msg = NotebooksCoreBundle.message("old.notebook.version.message", pythonVersion, notebookPackageVersion)
      val title = NotebooksCoreBundle.message("jupyter.package.start.error.title")
      val buttons = arrayOf(
        NotebooksCoreBundle.message("notebook.version.update.notebook.package"),
        NotebooksCoreBundle.message("notebook.version.install.setuptools"),
        Messages.getCancelButton()
      )

      // The default button index 2 is Cancel, and any result other than 0 or 1 leaves the dialog
      // with no action.
      when (Messages.showDialog(project, msg, title, buttons, 2, Messages.getQuestionIcon())) {
        0 -> {
          // The install is moved off the EDT so the UI does not block while pip runs.
          withContext(Dispatchers.Default) {
            PyPackageInstallUtils.upgradePackage(project, sdk, "notebook", null)
              .onFailure {
                // Records under the RUN_DIALOG source whether the upgrade succeeded.
                JupyterFeaturesCollector.jupyterPackageInstallResult(JupyterInstallSource.RUN_DIALOG, false)
              }
              .onSuccess {
                JupyterFeaturesCollector.jupyterPackageInstallResult(JupyterInstallSource.RUN_DIALOG, true)
              }
          }
        }
        1 -> {
          withContext(Dispatchers.Default) {
            // The result of installing setuptools is not reported to the collector.
            PyPackageInstallUtils.installPackage(project, sdk, "setuptools", true)
          }
        }
      }
    }
  }
}
