// Stand-in for IntelliJ Platform's editor implementation: holds the document, its file and project, and the editor's models.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.EditorSettings
import com.intellij.openapi.editor.InlayModel
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent
import javax.swing.JTextArea

open class EditorImpl(override val document: Document, override val project: Project?, file: VirtualFile?, override val editorKind: EditorKind = EditorKind.MAIN_EDITOR) :
  UserDataHolderBase(), EditorEx {
  override var virtualFile: VirtualFile? = file
    protected set
  override val inlayModel = InlayModel()
  override val caretModel = CaretModel(this)
  override val scrollingModel = ScrollingModel()
  override val settings = EditorSettings()
  override var colorsScheme = EditorColorsScheme("Default")
  override var highlighter: Any? = null
  /**
   * A text area holding the document's text when first asked for, which does not follow later
   * edits, unlike the platform's editor component.
   */
  override val component: JComponent by lazy { JTextArea(document.text) }
  var placeholder: String? = null
    private set

  /**
   * Renderer mode and showing the placeholder when focused are ignored here.
   */
  override fun setRendererMode(value: Boolean) {}
  override fun setPlaceholder(text: String?) { placeholder = text }
  override fun setShowPlaceholderWhenFocused(value: Boolean) {}
  override fun setFile(file: VirtualFile) { virtualFile = file }
}

object FoldingPopupManager {
  @JvmStatic
  fun disableForEditor(editor: com.intellij.openapi.editor.Editor) {}
}
