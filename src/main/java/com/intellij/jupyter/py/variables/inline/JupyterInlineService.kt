/*
 * Keeps one JupyterInlinePainter per original notebook file in a project. Each painter is created
 * lazily by getInlineCallback or install and registered for disposal with the notebook project
 * disposable. updateEditor only forwards to a painter that already exists.
 */
package com.intellij.jupyter.py.variables.inline

import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile

import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class JupyterInlineService(private val project: Project) : Disposable {
  /**
   * Keyed by originFile, so backed notebook files with the same origin share one painter.
   */
  private var painters = ConcurrentHashMap<VirtualFile, JupyterInlinePainter>()

  /**
   * Only swaps in an empty map; the painters themselves are disposed through their registration
   * with getDisposableTarget.
   */
  override fun dispose() {
    painters = ConcurrentHashMap()
  }

  /**
   * Returns null for a disposed project. computeIfAbsent creates at most one painter per original
   * file, even under concurrent calls.
   */
  fun getInlineCallback(notebookFile: BackedNotebookVirtualFile): JupyterInlineCallback? {
    val originalFile = notebookFile.originFile
    if(project.isDisposed) return null
    return painters.computeIfAbsent(originalFile) {
      JupyterInlinePainter(project, notebookFile).also {
        Disposer.register(getDisposableTarget(project), it)
      }
    }
  }

  /**
   * Does nothing if no painter has been created for this file yet.
   */
  fun updateEditor(notebookFile: BackedNotebookVirtualFile, editor: Editor) {
    painters[notebookFile.originFile]?.updateEditor(editor)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project) : JupyterInlineService {
      return project.service<JupyterInlineService>()
    }

    fun getDisposableTarget(project: Project): Disposable {
      return NotebookDisposable.forProject(project)
    }

    /**
     * Called for its side effect of creating the painter; the callback is discarded, and an editor
     * without a project is ignored.
     */
    fun install(editor: Editor, notebookFile: BackedNotebookVirtualFile) {
      val project = editor.project ?: return
      getInstance(project).getInlineCallback(notebookFile)
    }
  }
}
