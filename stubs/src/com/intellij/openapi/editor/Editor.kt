// Stand-in for IntelliJ Platform's editors: a document of a file in a project, with its models.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import javax.swing.JComponent

interface Editor : UserDataHolder {
  val project: Project?
  val document: Document
  val inlayModel: InlayModel
  val caretModel: CaretModel
  val scrollingModel: ScrollingModel
  val settings: EditorSettings
  val colorsScheme: EditorColorsScheme
  val component: JComponent
  val editorKind: EditorKind

  /**
   * Columns count characters here; the platform widens tabs.
   */
  fun offsetToLogicalPosition(offset: Int): LogicalPosition = document.getLineNumber(offset).let { LogicalPosition(it, offset - document.getLineStartOffset(it)) }
}
