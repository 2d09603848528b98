// Stand-in for IntelliJ Platform's undo: the stand-in keeps no undo history.
package com.intellij.openapi.command.undo

import com.intellij.openapi.editor.Document

object UndoUtil {
  @JvmStatic
  fun disableUndoFor(document: Document) {}
}
