/*
 * Keeps one snapshot per Jupyter notebook session of the kernel's Python variables, plus the
 * accessor that reads them, and serves it to Python runtime consumers as values, tree nodes, a
 * frame accessor or a standalone variables view. State is filled when a cell finishes in a Python
 * notebook: the listener resolves the real backing file, and createState fetches the variables in
 * a coroutine, stores them and publishes an update. refreshEnv rebuilds an entry synchronously.
 * Entries are dropped when their session is deleted or the service is disposed. The modification
 * tracker is bumped when a rebuild starts and on dispose, so dependents can invalidate cached
 * results.
 */
package com.intellij.jupyter.py.editor.completion

import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.editor.completion.JupyterRuntimeProcessListener
import com.intellij.jupyter.core.premium.JupyterLicence
import com.intellij.jupyter.py.editor.isPythonNotebook
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleService
import com.intellij.jupyter.py.variables.JupyterVarsFrameAccessor
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.SimpleModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.impl.frame.XStandaloneVariablesView
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import com.jetbrains.python.debugger.PyDebuggerEditorsProvider
import com.jetbrains.python.debugger.PyStackFrame
import com.jetbrains.python.debugger.state.PyRuntime
import com.jetbrains.python.debugger.state.PythonGlobalVariables
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import javax.swing.tree.TreeNode

class JupyterRuntimeEnvService(private val project: Project) : PyRuntime, Disposable {
  /**
   * Keyed by session, not by file. Entries are never mutated in place: each update stores a new
   * JupyterEnvState.
   */
  private val environments = ConcurrentHashMap<JupyterNotebookSession, JupyterEnvState>()
  private val tracker = SimpleModificationTracker()

  val modificationTracker: ModificationTracker
    get() = tracker

  /**
   * Returns null when the file has no session or no state has been captured for that session yet.
   */
  override fun getXValueChildrenList(notebookVirtualFile: VirtualFile): XValueChildrenList? {

    return JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile)?.let { session ->
      environments[session]?.pythonVariablesState?.values
    }
  }

  /**
   * Looks up the session through the project passed in, not the field. The children come from a
   * tree attached by setVariablesTree, so this is null until a view has been created or updated
   * for the session.
   */
  override fun getGlobalPythonVariables(virtualFile: VirtualFile, project: Project): List<TreeNode>? {
    return JupyterRuntimeService.getInstance(project).getSession(virtualFile)?.let { session ->
      environments[session]?.pythonVariablesState?.tree?.root?.children
    }
  }

  override fun getFrameAccessor(notebookVirtualFile: VirtualFile): JupyterVarsFrameAccessor? {
    return JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile)?.let { session ->
      environments[session]?.frameAccessor
    }
  }

  override fun createVariablesView(notebookVirtualFile: VirtualFile, stackFrame: PyStackFrame): XStandaloneVariablesView? {
    return JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile)?.let { session ->
      XStandaloneVariablesView(project, PyDebuggerEditorsProvider(), stackFrame).also {
        // Disposing this service therefore disposes every view it created.
        Disposer.register(this, it)
        // Attaches the tree only if state already exists for the session.
        setVariablesTree(session, it.tree)
      }
    }
  }

  override fun updateVariablesView(notebookVirtualFile: VirtualFile, variablesView: XStandaloneVariablesView) {
    JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile)?.let { session ->
      setVariablesTree(session, variablesView.tree)
    }
  }

  class EnvSessionListener : JupyterRuntimeService.Listener {
    override fun sessionCreated(session: JupyterNotebookSession) = Unit

    override fun sessionDeleted(session: JupyterNotebookSession) {
      // Removing the entry lets the deleted session's accessor and values be released.
      session.project.service<JupyterRuntimeEnvService>().environments.remove(session)
    }
  }

  class CellExecutionListener(private val project: Project) : JupyterCellExecutionListener {
    override fun executionFinished(notebookVirtualFile: BackedNotebookVirtualFile) {
      // Checks isPythonNotebook under a read action; executions in other notebooks leave state
      // untouched.
      if (!ReadAction.compute<Boolean, RuntimeException> { notebookVirtualFile.isPythonNotebook }) {
        return
      }

      project.service<JupyterRuntimeEnvService>().apply {
        // Console files map to their real notebook file, so their state lands under that
        // notebook's session.
        createState(getRealVirtualFileFromVirtualFile(notebookVirtualFile))
      }
    }
  }

  private fun setVariablesTree(session: JupyterNotebookSession, variablesTree: XDebuggerTree) {
    // computeIfPresent never creates an entry. It keeps the captured values and replaces only the
    // attached tree.
    environments.computeIfPresent(session) { _, envState ->
      envState.copy(pythonVariablesState = PythonGlobalVariables(envState.pythonVariablesState.values, variablesTree))
    }
  }

  private fun createState(notebookVirtualFile: BackedNotebookVirtualFile) {
    // On an unpaid licence no state is stored, so every getter keeps returning null.
    if (JupyterLicence.isUnpaidVersion()) return
    NotebookDisposable.forProject(project).launch {
      // Bumped before the fetch, so dependents are invalidated even if the session lookup below
      // fails.
      tracker.incModificationCount()
      val frameAccessor = JupyterVarsFrameAccessor(project, notebookVirtualFile)
      val values = frameAccessor.getEnvState()
      // The session is resolved after the fetch. If none exists by then, the fetched values are
      // dropped and nothing is published.
      val notebookSession = JupyterRuntimeService.getInstance(project).getNotebookSession(notebookVirtualFile) ?: return@launch
      environments[notebookSession] = JupyterEnvState(frameAccessor, PythonGlobalVariables(values, null))
      // Subscribers receive the underlying file from the backed file, along with the new values.
      project.messageBus.syncPublisher(JupyterRuntimeProcessListener.TOPIC)
        .notebookSessionEnvironmentUpdated(notebookVirtualFile.file, values)
    }
  }


  fun refreshEnv(notebookVirtualFile: BackedNotebookVirtualFile) {
    val notebookSession = JupyterRuntimeService.getInstance(project).getNotebookSession(notebookVirtualFile) ?: return
    // The fetch runs inside compute, so it happens while the map entry is being updated. The
    // existing accessor is reused when present. The rebuilt state carries no tree, and no update
    // is published.
    environments.compute(notebookSession) { _, envState ->
      tracker.incModificationCount()
      val frameAccessor = envState?.frameAccessor ?: JupyterVarsFrameAccessor(project, notebookVirtualFile)
      val values = frameAccessor.getEnvState()
      JupyterEnvState(frameAccessor, PythonGlobalVariables(values, null))
    }
  }


  /**
   * Returns the real backing file registered for the given file in [JupyterConsoleService],
   * or the given file itself if there is none.
   */
  private fun getRealVirtualFileFromVirtualFile(virtualFile: BackedNotebookVirtualFile): BackedNotebookVirtualFile {
    // Returns the mapping from the application-level console service, or the given file when it
    // has no mapping.
    return ApplicationManager.getApplication().service<JupyterConsoleService>().realVirtualFiles[virtualFile] ?: virtualFile
  }

  override fun dispose() {
    // Bumped so dependents notice that all state is gone.
    tracker.incModificationCount()
    environments.clear()
  }
}
