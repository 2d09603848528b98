/*
 * Listens for Jupyter runtime events and keeps two displays in sync for Python-dialect notebooks:
 * inline variable values in the editor and a standalone variables view per file. Environment
 * updates and session creation refresh both displays, while session deletion clears the inline
 * values and disposes the file's view. Views are cached per underlying file: they are created on
 * the first update and rebuilt on later ones. View work runs in EDT coroutines launched in the
 * project's notebook disposable scope.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.editor.completion.JupyterRuntimeProcessListener
import com.intellij.jupyter.py.editor.completion.JupyterRuntimeEnvService
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.jupyter.py.variables.inline.JupyterInlineCallback
import com.intellij.jupyter.py.variables.inline.JupyterInlineService
import com.intellij.jupyter.py.variables.inline.getPythonJupyterPsiFile
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.impl.frame.XStandaloneVariablesView
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner
import com.jetbrains.python.debugger.PyStackFrame
import com.jetbrains.python.debugger.PyStackFrameInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PythonJupyterVarsManager(private val project: Project) : JupyterRuntimeProcessListener, JupyterRuntimeService.Listener {

  /**
   * Keyed by the backing `notebookFile.file`. Entries are added only by `createVariablesView` and
   * removed and disposed only in `sessionDeleted`.
   */
  private val variablesViewMap: MutableMap<VirtualFile, XStandaloneVariablesView> = mutableMapOf()

  /**
   * Resolved on every access rather than stored.
   */
  private val service: JupyterRuntimeEnvService
    get() = project.service()
  /**
   * Called when variables are updated in cell results
   */
  override fun notebookSessionEnvironmentUpdated(virtualFile: VirtualFile, values: XValueChildrenList?) {
    // The `values` argument is not used: `updateInlineValues` fetches a fresh list from the
    // runtime service.
    updateInlineValues(BackedNotebookVirtualFile.takeBackend(virtualFile))
  }

  override fun sessionCreated(session: JupyterNotebookSession) {
    session.virtualFile?.let { updateInlineValues(it) }
  }

  override fun sessionDeleted(session: JupyterNotebookSession) {
    // Inline values are cleared first, then the cached view, if any, is removed and disposed.
    session.virtualFile?.let { clearInlineValues(it); variablesViewMap.remove(it.file)?.let(Disposer::dispose) }
  }

  private fun updateInlineValues(notebookFile: BackedNotebookVirtualFile) {
    // A notebook that is not loaded, or is in another language, is ignored.
    if (notebookFile.notebookOrNull?.language != JupyterPyDialect) return

    val frameVarsCallback = JupyterInlineService.getInstance(project).getInlineCallback(notebookFile) ?: return
    // Without an inline callback or a variable list, neither the inline values nor the view are
    // touched.
    val values = service.getXValueChildrenList(notebookFile.file) ?: return
    callJupyterInlineCallback(project, notebookFile, values, frameVarsCallback)

    NotebookDisposable.forProject(project).launch(Dispatchers.EDT) {
      val variablesView = variablesViewMap[notebookFile.file]
      if (variablesView == null)
        createVariablesView(notebookFile)
      else
        updateVariablesView(notebookFile, variablesView)
    }
  }

  private fun createVariablesView(notebookFile: BackedNotebookVirtualFile) {
    // With no frame accessor nothing is cached, so the next update tries to create the view again.
    service.getFrameAccessor(notebookFile.file)?.let { frameAccessor ->
      val frame = PyStackFrame(project, frameAccessor, PyStackFrameInfo("", "", "", null), null)
      val variablesView = service.createVariablesView(notebookFile.file, frame) ?: return

      // Cached before the first rebuild, so later updates take the `updateVariablesView` branch.
      variablesViewMap[notebookFile.file] = variablesView
      NotebookDisposable.forProject(project).launch(Dispatchers.EDT) {
        updateVariablesView(notebookFile, variablesView)
      }
    }
  }

  private fun updateVariablesView(notebookFile: BackedNotebookVirtualFile, variablesView: XStandaloneVariablesView) {
    // The rebuild is queued as its own coroutine, while the service update below runs directly in
    // the caller.
    NotebookDisposable.forProject(project).launch(Dispatchers.EDT) {
      variablesView.rebuildView()
    }

    service.updateVariablesView(notebookFile.file, variablesView)
  }

  private fun clearInlineValues(notebookFile: BackedNotebookVirtualFile) {
    val frameVarsCallback = JupyterInlineService.getInstance(project).getInlineCallback(notebookFile) ?: return
    // Clearing reuses the normal callback path with an empty list.
    callJupyterInlineCallback(project, notebookFile, XValueChildrenList.EMPTY, frameVarsCallback)
  }

  companion object {
    fun callJupyterInlineCallback(
      project: Project,
      notebookFile: BackedNotebookVirtualFile,
      values: XValueChildrenList,
      frameVarsCallback: JupyterInlineCallback
    ) {
      // The PSI lookup runs inside a read action. If the file is missing or not a `ScopeOwner`,
      // the callback is skipped.
      ReadAction.compute<ScopeOwner, Throwable> {
        getPythonJupyterPsiFile(project, notebookFile.originFile) as? ScopeOwner
      }?.let {
        frameVarsCallback.frameChanged(values, it)
      }
    }
  }
}
