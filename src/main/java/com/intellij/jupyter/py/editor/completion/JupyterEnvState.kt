/*
 * Immutable pairing of a variables frame accessor with the Python global-variables state it
 * describes.
 */
package com.intellij.jupyter.py.editor.completion

import com.intellij.jupyter.py.variables.JupyterVarsFrameAccessor
import com.jetbrains.python.debugger.state.PythonGlobalVariables

internal data class JupyterEnvState(
  val frameAccessor: JupyterVarsFrameAccessor,
  val pythonVariablesState: PythonGlobalVariables)
