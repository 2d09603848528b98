// Stand-in for the Python plug-in's console parts: keys of console files, the console root type, and code executors.
package com.jetbrains.python.console

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.python.parsing.console.PythonConsoleData

object PythonConsoleView {
  @JvmField val CONSOLE_KEY = Key.create<Boolean>("PYDEV_CONSOLE_KEY")
}

object PyConsoleUtil {
  @JvmField val PYTHON_CONSOLE_DATA = Key.create<PythonConsoleData>("python-console-data")
}

class PyConsoleRootType private constructor() {
  companion object {
    private val instance = PyConsoleRootType()

    @JvmStatic
    fun getInstance(): PyConsoleRootType = instance
  }
}

interface PyCodeExecutor {
  fun executeCode(pythonCode: String?, contextEditor: Editor?)
}
