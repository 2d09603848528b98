// Stand-in for IntelliJ Platform's document implementation: text in a StringBuilder.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent

class DocumentImpl(text: CharSequence) : Document() {
  private val buffer = StringBuilder(text)

  override val charsSequence: CharSequence get() = buffer

  /**
   * The platform requires a write action and rejects carriage returns here, and this stub checks
   * neither.
   */
  override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    val old = buffer.substring(startOffset, endOffset)
    buffer.replace(startOffset, endOffset, s.toString())
    modificationStamp++
    fireChanged(DocumentEvent(this, startOffset, old, s))
  }
}
