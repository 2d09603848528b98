// Stand-in for IntelliJ Platform's FileEditorManager: the open editors of a project, the last opened one selected.
package com.intellij.openapi.fileEditor

import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

interface FileEditor : UserDataHolder, Disposable {
  val file: VirtualFile
}

/** An editor of a file's document. */
open class TextFileEditor(val project: Project, override val file: VirtualFile) : UserDataHolderBase(), FileEditor {
  val document = FileDocumentManager.getInstance().getDocument(file) ?: error("No document for $file")

  override fun dispose() {}
}

@Service(Service.Level.PROJECT)
class FileEditorManager(private val project: Project) {
  private val editors = CopyOnWriteArrayList<FileEditor>()

  val selectedEditor: FileEditor? get() = editors.lastOrNull()
  val allEditors: Array<FileEditor> get() = editors.toTypedArray()

  /**
   * focusEditor is ignored, and listeners hear only selectionChanged, whereas the platform also
   * sends fileOpened for a newly opened file.
   */
  fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
    editors.find { it.file == file }?.let { editor ->
      if (editor === selectedEditor) return arrayOf(editor)
      editors -= editor
      editors += editor
      project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).selectionChanged(FileEditorManagerEvent(this, file))
      return arrayOf(editor)
    }
    val editor = if (file.fileType == JupyterFileType) JupyterFileEditor(project, file) else TextFileEditor(project, file)
    Disposer.register(project, editor)
    editors += editor
    println("[editor] opened ${file.path}")
    project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).selectionChanged(FileEditorManagerEvent(this, file))
    return arrayOf(editor)
  }

  fun getAllEditors(file: VirtualFile): Array<FileEditor> = editors.filter { it.file == file }.toTypedArray()

  fun getEditors(file: VirtualFile): Array<FileEditor> = getAllEditors(file)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
  }
}

class FileEditorManagerEvent(val manager: FileEditorManager, val newFile: VirtualFile?)

interface FileEditorManagerListener {
  fun selectionChanged(event: FileEditorManagerEvent) {}

  companion object {
    @JvmField
    val FILE_EDITOR_MANAGER: com.intellij.util.messages.Topic<FileEditorManagerListener> =
      com.intellij.util.messages.Topic("File editors", FileEditorManagerListener::class.java)
  }
}
