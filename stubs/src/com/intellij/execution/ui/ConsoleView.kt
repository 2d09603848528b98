// Stand-in for IntelliJ Platform's console: the text of a process, printed as it comes with the console's name.
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Key
import javax.swing.JComponent
import javax.swing.JTextArea

interface ExecutionConsole : Disposable {
  val component: JComponent
}

class ConsoleView(private val name: String) : ExecutionConsole {
  private val textArea = JTextArea()
  override val component: JComponent get() = textArea
  val text: String get() = textArea.text

  fun print(text: String) {
    textArea.append(text)
    // Non-blank lines also go to standard output with the console's name, which the platform's
    // console does not do.
    text.lines().filter { it.isNotBlank() }.forEach { println("[$name] $it") }
  }

  fun attachToProcess(handler: ProcessHandler) = handler.addProcessListener(object : ProcessListener {
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) = print(event.text.orEmpty())
  })

  override fun dispose() {}
}
