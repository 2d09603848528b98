// Stand-in for IntelliJ Platform's editor events: document changes, caret moves, mouse events.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay

class DocumentEvent(val document: Document, val offset: Int, val oldFragment: CharSequence, val newFragment: CharSequence)

interface DocumentListener {
  fun documentChanged(event: DocumentEvent) {}
}

/**
 * Only the caret is carried, whereas the platform's event also gives the old and new logical
 * positions.
 */
class CaretEvent(val caret: Caret?)

interface CaretListener {
  fun caretPositionChanged(e: CaretEvent) {}
}

class EditorMouseEvent(val editor: Editor, val inlay: Inlay<*>?) {
  var isConsumed: Boolean = false
    private set

  fun consume() { isConsumed = true }
}
