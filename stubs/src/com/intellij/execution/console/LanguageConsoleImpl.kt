// Stand-in for IntelliJ Platform's language console: a history viewer above an input editor, and the console's input history.
package com.intellij.execution.console

import com.intellij.lang.Language
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LightVirtualFile
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

open class LanguageConsoleImpl(val project: Project, title: String, val language: Language) : Disposable {
  var title: String = title
    private set
  val virtualFile: VirtualFile = LightVirtualFile("$title.py")
  val historyViewer: EditorEx = doCreateHistoryEditor()
  val consoleEditor: EditorEx = EditorImpl(DocumentImpl(""), project, virtualFile, EditorKind.CONSOLE)

  fun setTitle(title: String) { this.title = title }

  protected open fun doCreateHistoryEditor(): EditorEx = EditorImpl(DocumentImpl(""), project, null, EditorKind.CONSOLE)

  protected fun createCenterComponent(): JComponent = JPanel(BorderLayout()).apply {
    add(historyViewer.component, BorderLayout.CENTER)
    add(consoleEditor.component, BorderLayout.SOUTH)
  }

  open fun getActionUpdateThread(): com.intellij.openapi.actionSystem.ActionUpdateThread = com.intellij.openapi.actionSystem.ActionUpdateThread.EDT

  override fun dispose() {}
}

/** The inputs of a console, to go back to. */
class ConsoleHistoryController(val rootType: Any, val id: String, val console: LanguageConsoleImpl) {
  val entries = mutableListOf<String>()
  /**
   * install does nothing here, whereas the platform's controller hooks history navigation into the
   * console editor; inputs only pile up in entries.
   */
  fun install() {}
  fun addToHistory(text: String) { entries += text }
}
