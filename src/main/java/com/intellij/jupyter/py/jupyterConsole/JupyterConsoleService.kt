/*
 * Keeps the project's Jupyter consoles. Opening a console writes an empty notebook to a new
 * temporary directory and records which notebook that copy stands for. The console view is then
 * put into the tool window, shown and focused. Both maps are concurrent, and their entries are
 * removed when the project is disposed.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

/**
 * The Jupyter consoles: each runs on the kernel of a notebook, its cells kept in a console notebook of its own.
 */
@Service
class JupyterConsoleService : Disposable {
  /**
   * Keyed by the original notebook, not by the console notebook.
   */
  private val consoles = ConcurrentHashMap<BackedNotebookVirtualFile, JupyterConsoleView>()

  /** The notebook that each console notebook runs on. */
  val realVirtualFiles: MutableMap<BackedNotebookVirtualFile, BackedNotebookVirtualFile> = ConcurrentHashMap()

  /** The console notebook of the console made last. */
  @Volatile
  var lastNotebookVirtualFile: BackedNotebookVirtualFile? = null
    private set

  /**
   * Null when no console was made for this notebook.
   */
  fun getConsoleView(notebookFile: BackedNotebookVirtualFile): JupyterConsoleView? = consoles[notebookFile]

  /**
   * The history editor is disposed together with the console view.
   */
  fun createConsoleHistoryEditor(project: Project, consoleFile: BackedNotebookVirtualFile, consoleView: JupyterConsoleView): JupyterFileEditor =
    JupyterFileEditor(project, consoleFile.file).also { Disposer.register(consoleView, it) }

  /** Makes the console of [notebookFile] and shows it in the Jupyter console tool window. */
  fun showConsoleViewContent(project: Project, notebookFile: BackedNotebookVirtualFile) {
    // A new console notebook is written on each call, so a second console for the same notebook
    // gets a file of its own.
    val consoleFile = createConsoleFile(notebookFile)
    realVirtualFiles[consoleFile] = notebookFile
    lastNotebookVirtualFile = consoleFile
    val consoleView = JupyterConsoleView(project, notebookFile.file.name, notebookFile)
    // A second call for the same notebook replaces the earlier view in this map.
    consoles[notebookFile] = consoleView
    // Tied to the project's lifetime: when the project is disposed, the entries are removed and
    // the view is disposed.
    Disposer.register(project) {
      consoles.remove(notebookFile)
      realVirtualFiles.remove(consoleFile)
      Disposer.dispose(consoleView)
    }
    // The content must be in the tool window before showAndFocusConsoleView selects it.
    toolWindow(project).contentManager.addContent(consoleView.showPanel())
    showAndFocusConsoleView(project, consoleView)
  }

  fun showAndFocusConsoleView(project: Project, consoleView: JupyterConsoleView) {
    showToolwindowIfInactive(project)
    toolWindow(project).contentManager.setSelectedContent(consoleView.getContent())
    requestFocus(consoleView)
  }

  fun showToolwindowIfInactive(project: Project) {
    // Calls show only when the window is hidden.
    toolWindow(project).takeIf { !it.isVisible }?.show()
  }

  fun requestFocus(consoleView: JupyterConsoleView) {
    consoleView.consoleEditor.component.requestFocusInWindow()
  }

  /**
   * Throws if no tool window with this id is registered.
   */
  private fun toolWindow(project: Project): ToolWindow = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)!!

  /** An empty notebook of the notebook's kernel, for the console's cells. */
  private fun createConsoleFile(notebookFile: BackedNotebookVirtualFile): BackedNotebookVirtualFile {
    // Copies the notebook's metadata so the console notebook matches it; a file that cannot be
    // read or parsed yields null, and an empty object is used instead.
    val metadata = runCatching { jackson.readTree(notebookFile.file.contentsToByteArray())["metadata"] }.getOrNull()
    // An empty nbformat 4.5 notebook with no cells.
    val notebook = jackson.createObjectNode().put("nbformat", 4).put("nbformat_minor", 5)
    notebook.putArray("cells")
    notebook.set<JsonNode>("metadata", metadata ?: jackson.createObjectNode())
    // Each call makes a new temporary directory, so names never clash; for example,
    // "analysis.ipynb" gives ".../jupyter-console.../analysis-console.ipynb".
    val path = Files.createTempDirectory("jupyter-console").resolve("${notebookFile.file.nameWithoutExtension}-console.ipynb")
    Files.write(path, jackson.writeValueAsBytes(notebook))
    // The refresh makes the virtual file system see the file just written.
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    file.putUserData(JupyterConsoleUtil.JUPYTER_CONSOLE_KEY, true)
    return BackedNotebookVirtualFile.takeBackend(file)
  }

  /**
   * Only clears the maps; views are disposed through the project registration above.
   */
  override fun dispose() {
    consoles.clear()
    realVirtualFiles.clear()
  }

  companion object {
    const val TOOL_WINDOW_ID = "Jupyter Console"
  }
}
