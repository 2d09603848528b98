/*
 * Runs a Python code string through the variables command executor against the backend behind a
 * notebook file, as a suspend closure returning the command's string result. The call is wrapped
 * in raw progress reporting, so a progress text shows while it runs.
 */
package com.intellij.jupyter.py.connections.execution.core

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.py.variables.PythonJupyterVarsCommandExecutor
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.util.progress.reportRawProgress
import kotlinx.coroutines.CoroutineScope

internal class PyJupyterRemoteVariablesExecuteCommandExecuteCommandClosure(
  private val commandExecutor: PythonJupyterVarsCommandExecutor,
  private val code: String,
  private val virtualFile: VirtualFile,
) : suspend (CoroutineScope) -> String {
  override suspend fun invoke(scope: CoroutineScope): String {
    return reportRawProgress { reporter ->
      reporter.text(JupyterBundle.message("progress.unpack.pycharm.lib.on.server"))
      commandExecutor.executeCommand(
        code,
        BackedNotebookVirtualFile.takeBackend(virtualFile)
      )
    }
  }
}
