// Stand-in for the Jupyter core plug-in's helpers of actions and editors.
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Component

fun AnActionEvent.getNotebookFile(): BackedNotebookVirtualFile? = getData(CommonDataKeys.VIRTUAL_FILE)?.let { BackedNotebookVirtualFile.takeIfBacked(it) }

@JvmName("getJupyterEditorOf")
fun DataContext.getJupyterEditor(): EditorImpl? = NotebookDataContext.getNotebookEditor(this) as? EditorImpl

fun getJupyterEditor(dataContext: DataContext): EditorImpl? = dataContext.getJupyterEditor()

/** The notebook of the context's notebook editor, else of its file. */
fun DataContext.getJupyterNotebookFile(): BackedNotebookVirtualFile? =
  ((getJupyterEditor()?.virtualFile) ?: getData(CommonDataKeys.VIRTUAL_FILE))?.let { BackedNotebookVirtualFile.takeIfBacked(it) }

fun AnActionEvent.getContextComponent(): Component? = getData(PlatformDataKeys.CONTEXT_COMPONENT)

object JupyterHelper {
  /** The editor of the notebook [file] open in a project. */
  @JvmStatic
  fun getJupyterEditorByOriginalVirtualFile(file: VirtualFile): Editor? = ProjectManager.getInstance().openProjects.firstNotNullOfOrNull { project ->
    FileEditorManager.getInstance(project).getEditors(file).filterIsInstance<JupyterFileEditor>().firstOrNull()?.editor
  }

  @JvmStatic
  fun getDocumentByOriginalVirtualFile(file: VirtualFile): Document? = FileDocumentManager.getInstance().getDocument(file)

  @JvmStatic
  fun getJupyterVirtualFileByOriginalVirtualFile(file: VirtualFile): BackedNotebookVirtualFile? = BackedNotebookVirtualFile.takeIfBacked(file)
}
