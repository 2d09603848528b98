// Stand-in for the Python plug-in's console data.
package com.jetbrains.python.parsing.console

class PythonConsoleData {
  var isIPythonEnabled: Boolean = false
}
