package com.intellij.jupyter.py.debugger

import com.intellij.execution.process.ProcessHandler

/**
 * The process of a cell's local debug session: the kernel runs on, so ending the session only ends the handler.
 */
class JupyterDebugProcessHandler : ProcessHandler() {
  override fun destroyProcess() {
    // Notifies only once. Exit code 0, since no real process exited.
    if (!isProcessTerminated) notifyProcessTerminated(0)
  }

  /**
   * Detaching ends the handler the same way as stopping does.
   */
  override fun detachProcess() = destroyProcess()
}
