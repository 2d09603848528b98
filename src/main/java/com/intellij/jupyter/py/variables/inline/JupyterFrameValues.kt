/*
 * Holds one frame's Python debug values by name, for lookups by the inline painter, together with
 * the scope owner they belong to.
 */
package com.intellij.jupyter.py.variables.inline

import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner
import com.jetbrains.python.debugger.PyDebugValue

/**
 * The values of a frame by name, for the names of [scopeOwner].
 */
class JupyterFrameValues(val scopeOwner: ScopeOwner?) {
  private val values = LinkedHashMap<String, PyDebugValue>()

  fun update(frameVars: XValueChildrenList) {
    // Clearing drops names from an earlier frame; entries that are not PyDebugValue are skipped,
    // and a repeated name keeps its last value.
    values.clear()
    for (i in 0 until frameVars.size()) {
      (frameVars.getValue(i) as? PyDebugValue)?.let { values[frameVars.getName(i)] = it }
    }
  }

  operator fun get(name: String): PyDebugValue? = values[name]
}
