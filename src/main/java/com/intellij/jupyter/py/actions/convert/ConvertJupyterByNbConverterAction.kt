/*
 * Adds one nbconvert export action per format: the nested Group builds an action for each entry of
 * NbConvertExportFormats, titled from that format. Each action is shown only for a Jupyter file in
 * a project. When invoked, it hands the project, the file and itself to a closure run by
 * launchBackground, so nothing runs on the UI thread.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.DumbAwareAction

/**
 * Exports the selected notebook to [format] with nbconvert.
 */
class ConvertJupyterByNbConverterAction(val format: String) : DumbAwareAction(NbConvertExportFormats.getTitle(format)) {

  /**
   * The action is enabled and visible only with a project and a selected file of JupyterFileType;
   * with no file the type is null and never matches.
   */
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null && e.getData(CommonDataKeys.VIRTUAL_FILE)?.fileType == JupyterFileType
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // Without a project or a selected file, nothing is launched.
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    launchBackground(ConvertJupyterByNbConverterActionActionPerformedClosure(project, file, this))
  }

  /**
   * update runs on a background thread, which works here because it only reads the event's project
   * and data.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /** One export action per format of [NbConvertExportFormats]. */
  class Group : DefaultActionGroup(NbConvertExportFormats.formats.map(::ConvertJupyterByNbConverterAction)), DumbAware
}
