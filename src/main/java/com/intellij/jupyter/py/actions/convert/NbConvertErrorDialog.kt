/*
 * Reports a failed nbconvert export in a modal error dialog whose message holds the file's name,
 * the format's title, the exit code and what the process printed.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.execution.process.ProcessOutput
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile

object NbConvertErrorDialog {
  /**
   * Shows what nbconvert printed when it failed to export [file] to [format].
   */
  fun showResolveDialog(project: Project, format: String, file: VirtualFile, output: ProcessOutput) {
    // stderr is shown when it has text, else stdout, trimmed so trailing newlines don't pad the
    // dialog.
    val details = output.stderr.ifBlank { output.stdout }.trim()
    Messages.showErrorDialog(
      project,
      JupyterPyBundle.message("export.notebook.error.message", file.name, NbConvertExportFormats.getTitle(format), output.exitCode, details),
      JupyterPyBundle.message("export.notebook.error.title"),
    )
  }
}
