/*
 * Opens the Jupyter connection settings dialog, preselecting the config of either a selected
 * remote server node or the current notebook, and then binds the config chosen there to the
 * notebook file. actionPerformed resolves the starting config by trying the node first and the
 * file second. It opens the dialog and looks up the returned id, then hands the result to
 * updateSelectedForFile. That method asks for confirmation when a runtime is already using another
 * known config, stores the choice for the file, shows a balloon and clears the file's runtime in
 * the background. update uses the same node-then-file lookup to decide whether the action appears.
 */
package com.intellij.jupyter.py.connections.actions

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteServerNode
import com.intellij.jupyter.core.jupyter.ui.BalloonStyle
import com.intellij.jupyter.py.connections.JupyterConnectionSettings
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile

class OpenJupyterSettingsAction : DumbAwareAction() {

  @Suppress("ConstPropertyName")
  companion object {
    const val ID = "OpenJupyterSettingsAction"
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // A selected server node takes precedence over the notebook's own config; if both lookups
    // fail, null is passed and the dialog opens with no preselected id.
    val config = getConfigForNode(e) ?: getConfigForFile(e)
    // A null id from the dialog, or an id with no stored config, ends the action without changing
    // any file.
    val serverConfigId = JupyterConnectionSettings.open(project, config?.id) ?: return
    val selectedConfig = JupyterConnectionSettingsManager.getInstance().getConfig(serverConfigId) ?: return

    updateSelectedForFile(e, selectedConfig, project)
  }

  private fun updateSelectedForFile(e: AnActionEvent, config: JupyterServerConfig, project: Project) {
    // Returns early when the event carries no notebook file with a backing VirtualFile, so a
    // choice made from a server node alone is not bound to anything.
    val notebookFile = e.getNotebookFile() ?: return
    val virtualFile = notebookFile.file ?: return

    // Declining the dialog leaves the file's config and runtime as they were.
    if (!askUserConfirmation(project, virtualFile, config)) return

    JupyterConnectionSettingsManager.getInstance().setConfigForFile(virtualFile, config.id)
    val allEditors = FileEditorManager.getInstance(project).getAllEditors(virtualFile)
    // Only the file's first editor is checked; if it is not a JupyterFileEditor, no balloon is
    // shown.
    val editor = allEditors.firstOrNull() as? JupyterFileEditor
    editor?.showServerBalloon(
      JupyterRemoteBundle.message("connection.settings.changed"),
      BalloonStyle.INFO,
    )

    JupyterConnectionSettingsManager.getInstance().setConfigForFile(virtualFile, config)

    // Runs after the config is stored for the file; launchBackground keeps clearRuntime off the
    // thread that runs the action.
    launchBackground {
      JupyterRuntimeService.getInstance(project).clearRuntime(virtualFile)
    }
  }

  override fun update(e: AnActionEvent) {
    val config = getConfigForNode(e) ?: getConfigForFile(e)
    // The action is hidden, not just disabled, when neither a node nor the file resolves to a
    // config.
    e.presentation.setEnabledAndVisible(config != null)
  }

  private fun askUserConfirmation(project: Project, virtualFile: VirtualFile, config: JupyterServerConfig): Boolean {
    val runtimeService = JupyterRuntimeService.getInstance(project)
    // Returns true without a dialog when the file has no runtime, when the runtime's connection id
    // matches no known config, or when the chosen config is the one the runtime already uses; only
    // a switch away from a live, known connection asks the user.
    val runtime = runtimeService.getRuntime(virtualFile) ?: return true
    val runtimeConnection = runtime.connectionSettings
    JupyterConnectionSettingsManager.getInstance().getConfig(runtimeConnection.id) ?: return true

    if (config.id == runtimeConnection.id) return true

    return Messages.showOkCancelDialog(
      project,
      JupyterRemoteBundle.message("change.jupyter.config.dialog.confirm.after.apply.message", config.name, runtimeConnection.name),
      JupyterRemoteBundle.message("change.jupyter.config.dialog.confirm.title"),
      JupyterRemoteBundle.message("change.jupyter.config.dialog.confirm.after.apply.ok"),
      JupyterRemoteBundle.message("change.jupyter.config.dialog.confirm.after.apply.cancel"),
      Messages.getQuestionIcon(),
    ) == Messages.OK
  }

  private fun getConfigForNode(e: AnActionEvent): JupyterServerConfig? {
    val selectedItems = e.getData(CommonDataKeys.NAVIGATABLE_ARRAY) ?: return null

    // Only the first JupyterRemoteServerNode among the selected items is used; any other selected
    // items are ignored.
    val serverNode = selectedItems.filterIsInstance<JupyterRemoteServerNode>().firstOrNull() ?: return null

    val authority = serverNode.remotePath.authority

    // An authority with no stored settings yields null, so the caller falls back to the notebook's
    // config.
    return JupyterConnectionSettingsManager.getInstance().getConnectionSettingsForAuthority(authority)
  }

  private fun getConfigForFile(e: AnActionEvent): JupyterServerConfig? {
    val project = e.project ?: return null
    // virtualFile may be null here and is passed on to getConfigForVirtualFile unchanged.
    val virtualFile = e.getNotebookFile()?.file
    return JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFile(virtualFile, project)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // BGT makes update run on a background thread, so it must not touch Swing components.
    return ActionUpdateThread.BGT
  }
}
