// Stand-in for the Python plug-in's debugger settings.
package com.jetbrains.python.debugger.settings

class PyDebuggerSettings private constructor() {
  /**
   * Always false here; the plug-in keeps it as a stored setting.
   */
  val isSimplifiedView: Boolean get() = false

  companion object {
    private val instance = PyDebuggerSettings()

    @JvmStatic
    fun getInstance(): PyDebuggerSettings = instance
  }
}
