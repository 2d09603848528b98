/*
 * Finds, on first use of the object, the paths of the pydev and jupyter_debug packages among the
 * Python helpers.
 */
package com.intellij.jupyter.py.debugger

import com.jetbrains.python.PythonHelpersLocator

object JupyterDebugLibs {
  const val HELPERS_PACKAGE = "pydev"
  const val HELPERS_PRO_PACKAGE = "jupyter_debug"

  val pythonHelper: String = PythonHelpersLocator.findPathStringInHelpers(HELPERS_PACKAGE)

  val jupyterHelper: String = PythonHelpersLocator.findPathStringInHelpers(HELPERS_PRO_PACKAGE)
}
