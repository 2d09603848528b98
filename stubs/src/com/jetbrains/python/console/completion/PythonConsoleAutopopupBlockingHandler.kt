// Stand-in for the Python plug-in's console completion key.
package com.jetbrains.python.console.completion

import com.intellij.openapi.util.Key

object PythonConsoleAutopopupBlockingHandler {
  @JvmField val REPL_KEY = Key.create<Any>("python.console.repl")
}
