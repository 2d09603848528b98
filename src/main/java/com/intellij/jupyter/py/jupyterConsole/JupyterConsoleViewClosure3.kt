package com.intellij.jupyter.py.jupyterConsole

// Shows the console's variables anew.
internal class JupyterConsoleViewClosure3(private val consoleView: JupyterConsoleView) : () -> Unit {
  /**
   * The panel is rebuilt on every call.
   */
  override fun invoke() = consoleView.updateVariablesPanel()
}
