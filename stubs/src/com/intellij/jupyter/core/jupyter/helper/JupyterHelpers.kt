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
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell
import java.awt.Component

fun AnActionEvent.getNotebookFile(): BackedNotebookVirtualFile? = getData(CommonDataKeys.VIRTUAL_FILE)?.let { BackedNotebookVirtualFile.takeIfBacked(it) }

@JvmName("getJupyterEditorOf")
fun DataContext.getJupyterEditor(): EditorImpl? = NotebookDataContext.getNotebookEditor(this) as? EditorImpl

fun getJupyterEditor(dataContext: DataContext): EditorImpl? = dataContext.getJupyterEditor()

/** The notebook of the context's notebook editor, else of its file. */
fun DataContext.getJupyterNotebookFile(): BackedNotebookVirtualFile? =
  ((getJupyterEditor()?.virtualFile) ?: getData(CommonDataKeys.VIRTUAL_FILE))?.let { BackedNotebookVirtualFile.takeIfBacked(it) }

fun AnActionEvent.getContextComponent(): Component? = getData(PlatformDataKeys.CONTEXT_COMPONENT)

/** The type of the cell in its document. */
fun NotebookCellLines.Interval.toJupyterCellType(document: Document): JupyterCellType = JupyterCellLinesProvider.Util.getJupyterCellType(this)

fun getVirtualFile(cell: JupyterPsiCell): BackedNotebookVirtualFile? = BackedNotebookVirtualFile.takeIfBacked(cell.file)

@get:JvmName("virtualFileOf")
val JupyterPsiCell.virtualFile: BackedNotebookVirtualFile? get() = getVirtualFile(this)

object JupyterHelper {
  @JvmStatic
  fun getSelectedPsiCell(dataContext: DataContext): JupyterPsiCell? {
    val editor = dataContext.getJupyterEditor() ?: return null
    val cell = NotebookDataContext.getSelectedCellInterval(dataContext) ?: return null
    return JupyterPsiCell(editor.project!!, editor.virtualFile!!, cell.ordinal)
  }

  @JvmStatic
  fun getJupyterFile(editor: Editor): BackedNotebookVirtualFile? = (editor as? EditorImpl)?.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }

  /** The code cells of the notebook. */
  @JvmStatic
  fun getPsiCells(project: Project, file: BackedNotebookVirtualFile): List<JupyterPsiCell>? {
    val document = FileDocumentManager.getInstance().getDocument(file.file) ?: return null
    return NotebookCellLines.get(EditorImpl(document, project, file.file)).intervals.filter { it.type == NotebookCellLines.CellType.CODE }
      .map { JupyterPsiCell(project, file.file, it.ordinal) }
  }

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
