/*
 * Runs an nbconvert export of one notebook as a suspending closure, under a background progress
 * titled with the file name and the target format. The closure first runs a step on the EDT, then
 * performs the export and refreshes the source file's folder so the exported file can appear.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.withBackgroundProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exports the notebook with nbconvert under a background progress; conversion errors
 * are shown in the resolve dialog, any other failure in the exception dialog.
 */
internal class ConvertJupyterByNbConverterActionActionPerformedClosure(
  private val project: Project,
  private val sourceFile: VirtualFile,
  private val action: ConvertJupyterByNbConverterAction,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    val title = JupyterPyBundle.message("export.notebook.progress", sourceFile.name, NbConvertExportFormats.getTitle(action.format))
    withBackgroundProgress(project, title) {
      try {
        // withContext suspends until this EDT step returns, so it always finishes before the
        // export starts.
        withContext(Dispatchers.EDT, ConvertJupyterByNbConverterActionActionPerformedClosure1x1x1())
        NbConverterUtils.execNbConvertExportCode(project, sourceFile, action.format)
        // An asynchronous, non-recursive refresh of the folder; a source file with no parent skips
        // it.
        sourceFile.parent?.refresh(true, false)
      }
      catch (e: JupyterNbConvertOperationException) {
        // The dialog is UI, so it is shown on the EDT, with the converter output taken from the
        // exception.
        withContext(Dispatchers.EDT) {
          NbConvertErrorDialog.showResolveDialog(project, action.format, sourceFile, e.output)
        }
      }
      catch (t: Throwable) {
        JupyterNotification.showExceptionDialogAsync(project, t)
      }
    }
  }
}
