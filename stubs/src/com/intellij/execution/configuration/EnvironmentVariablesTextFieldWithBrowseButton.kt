// Stand-in for IntelliJ Platform's environment variables field: "NAME=value;NAME2=value2".
package com.intellij.execution.configuration

import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * A plain text field with no browse button, unlike the platform's, which extends
 * TextFieldWithBrowseButton.
 */
class EnvironmentVariablesTextFieldWithBrowseButton : JTextField() {
  var envs: Map<String, String>
    get() = text.split(';').filter { '=' in it }.associate { it.substringBefore('=').trim() to it.substringAfter('=') }
    set(value) {
      val newText = value.entries.joinToString(";") { "${it.key}=${it.value}" }
      if (newText != text) text = newText
    }

  fun addChangeListener(listener: () -> Unit) = document.addDocumentListener(object : DocumentListener {
    override fun insertUpdate(e: DocumentEvent) = listener()
    override fun removeUpdate(e: DocumentEvent) = listener()
    override fun changedUpdate(e: DocumentEvent) = listener()
  })
}
