// Stand-in for IntelliJ Platform's documents: the text of a file or an editor, by lines, with change listeners.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

abstract class Document : UserDataHolderBase() {
  abstract val charsSequence: CharSequence
  abstract fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)

  val text: String get() = charsSequence.toString()
  val textLength: Int get() = charsSequence.length
  val lineCount: Int get() = charsSequence.count { it == '\n' } + 1
  private val listeners = CopyOnWriteArrayList<DocumentListener>()

  @Volatile
  var modificationStamp: Long = 0
    protected set

  fun getLineStartOffset(line: Int): Int {
    var offset = 0
    repeat(line) { offset = charsSequence.indexOf('\n', offset).let { i -> if (i < 0) textLength else i + 1 } }
    return offset
  }

  fun getLineEndOffset(line: Int): Int = charsSequence.indexOf('\n', getLineStartOffset(line)).let { if (it < 0) textLength else it }

  /**
   * An offset past the end counts as the end here, whereas the platform throws
   * IndexOutOfBoundsException.
   */
  fun getLineNumber(offset: Int): Int = (0 until offset.coerceAtMost(textLength)).count { charsSequence[it] == '\n' }

  fun setText(text: CharSequence) = replaceString(0, textLength, text)

  fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)

  fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")

  fun addDocumentListener(listener: DocumentListener) {
    listeners += listener
  }

  fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
    listeners += listener
    Disposer.register(parentDisposable) { listeners -= listener }
  }

  fun removeDocumentListener(listener: DocumentListener) {
    listeners -= listener
  }

  /**
   * Listeners hear only documentChanged, after the change, whereas the platform first sends
   * beforeDocumentChange to each of them.
   */
  protected fun fireChanged(event: DocumentEvent) = listeners.forEach { it.documentChanged(event) }
}
