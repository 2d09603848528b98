/*
 * Builds a popup group that lists the kernels available for the current notebook and lets the user
 * switch to one after confirming. update shows the group only for JupyterPyDialect notebooks whose
 * server kernels plus the notebook's own kernel spec give more than one distinct entry.
 * getChildren turns each kernel from JupyterRuntimeService into a child action and checks the
 * current one.
 */
package com.intellij.jupyter.py.connections.actions

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.action.getJupyterNotebookRuntimeSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettingsWithSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServerUtils
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.Messages

class JupyterKernelManagementAction : DefaultActionGroup(), DumbAware, ActionRemoteBehaviorSpecification.BackendOnly {
  init {
    // The group is not disabled when getChildren returns nothing, so update alone decides whether
    // it is enabled and shown.
    templatePresentation.isDisableGroupIfEmpty = false
  }

  override fun getChildren(e: AnActionEvent?): Array<out AnAction> {
    if (e == null) return emptyArray()
    val project = e.project ?: return emptyArray()
    val virtualFile = e.getNotebookFile() ?: return emptyArray()
    val runtimeService = JupyterRuntimeService.getInstance(project)
    val current = runtimeService.getKernel(virtualFile)
    val kernels = runtimeService.getAvailableKernels(virtualFile)

    return kernels.map { newKernel ->
      val icon = if (current?.name == newKernel.name) AllIcons.Actions.Checked else null
      DumbAwareAction.create(newKernel.displayName, icon) {
        // Picking the kernel that is already active does nothing and shows no dialog.
        if (current?.name == newKernel.name) return@create

        // Only OK leads to a switch. Cancel or closing the dialog keeps the current kernel.
        val isOk = Messages.YES == Messages.showOkCancelDialog(project,
                                                               JupyterRemoteBundle.message("change.jupyter.kernel.dialog.confirm.message", newKernel.name),
                                                               JupyterRemoteBundle.message("change.jupyter.kernel.dialog.confirm.title"),
                                                               Messages.getOkButton(),
                                                               Messages.getCancelButton(),
                                                               Messages.getQuestionIcon())

        if (isOk) {
          // switchKernel runs off the UI thread. Any Throwable is shown in an exception dialog
          // instead of escaping the background task.
          launchBackground {
            try {
              runtimeService.switchKernel(virtualFile, newKernel)
            } catch (e: Throwable) {
              JupyterNotification.showExceptionDialogAsync(project, e)
            }
          }
        }
      }
    }.toTypedArray()
  }

  override fun update(e: AnActionEvent) {
    e.presentation.setText(JupyterRemoteBundle.message("action.JupyterKernelManagementAction.text"))
    e.presentation.setDescription(JupyterRemoteBundle.message("action.JupyterKernelManagementAction.description"))
    // The group starts hidden, so every early return below leaves it hidden.
    e.presentation.setEnabledAndVisible(false)

    val notebookFile = e.getNotebookFile() ?: return
    val project = e.project ?: return
    val notebook = notebookFile.notebook
    if (notebook.language != JupyterPyDialect) return

    val runtimeSettings = e.getJupyterNotebookRuntimeSettings() as? JupyterNotebookRuntimeSettingsWithSession
    // A live session's kernel spec takes precedence over the one stored in the notebook.
    val kernelSpec = runtimeSettings?.session?.kernelSpec ?: notebook.kernelSpec
    val kernels = JupyterServerUtils.getJupyterServer(project, notebookFile.file)?.kernels ?: emptyList()
    // If the server lists A and B and the notebook uses A, distinct gives [A, B] and the group
    // shows. If no server is found, only the spec remains and the group stays hidden.
    val allKernels = (kernels + kernelSpec).distinct()

    e.presentation.setEnabledAndVisible(allKernels.size > 1)
  }

  /**
   * update runs on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
