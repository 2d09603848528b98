// Stand-in for IntelliJ Platform's document events.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

class DocumentEvent(val document: Document, val offset: Int, val oldFragment: CharSequence, val newFragment: CharSequence)

interface DocumentListener {
  fun documentChanged(event: DocumentEvent) {}
}
