package com.intellij.jupyter.py.jupyterConsole

import com.intellij.openapi.application.runWriteAction

/**
 * Runs what is typed in a console: the input becomes a cell of the console, runs on the notebook's kernel, and is kept in the history.
 */
class JupyterConsoleActionHandler(private val consoleView: JupyterConsoleView) {
  fun runExecuteAction() {
    val code = consoleView.consoleEditor.document.text
    // Blank input is neither run nor kept in the history.
    if (code.isBlank()) return
    consoleView.historyController.addToHistory(code)
    // Document changes need a write action; the text is already held in code, so the editor can be
    // cleared before the run starts.
    runWriteAction { consoleView.consoleEditor.document.setText("") }
    consoleView.executeCode(code, consoleView.consoleEditor)
  }
}
