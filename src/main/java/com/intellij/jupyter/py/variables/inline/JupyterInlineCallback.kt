package com.intellij.jupyter.py.variables.inline

import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner

/**
 * Receives the values of a frame, to show them inline in the notebook's editor.
 */
interface JupyterInlineCallback {
  /**
   * Called for each new frame, with the scope whose names the frame's values should fill.
   */
  fun frameChanged(frameVars: XValueChildrenList, scopeOwner: ScopeOwner)
}
