// Stand-in for the Jupyter core plug-in's debugger state of notebooks, and the notebook actions' base.
package com.intellij.jupyter.core.jupyter.actions.utils

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterSessionPath
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

object JupyterDebugger {
  @JvmStatic
  fun isUnderDebugger(project: Project, file: BackedNotebookVirtualFile): Boolean = JupyterDebugSessionManager.getInstance(project).isUnderDebug(JupyterSessionPath(file))

  /** Warns that the notebook is debugged already; whether it is. */
  @JvmStatic
  fun showWarningIfUnderDebugger(project: Project, file: BackedNotebookVirtualFile): Boolean =
    isUnderDebugger(project, file).also { if (it) Messages.showDialog(project, "${file.file.name} is being debugged already", "Debugger", arrayOf(Messages.getOkButton()), 0, null) }
}
