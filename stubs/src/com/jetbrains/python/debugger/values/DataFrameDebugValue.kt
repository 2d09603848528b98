// Stand-in for the Python plug-in's data frame values: a value that knows its columns.
package com.jetbrains.python.debugger.values

import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyFrameAccessor

class CannotRetrieveColumnDataException(message: String) : Exception(message)

class DataFrameDebugValue(name: String, type: String?, qualifier: String?, value: String?, isContainer: Boolean, parent: PyDebugValue?, frameAccessor: PyFrameAccessor) :
  PyDebugValue(name, type, qualifier, value, isContainer, null, false, false, false, parent, frameAccessor) {
  var columns: List<String> = emptyList()
    private set

  fun setColumns(columns: List<String>) {
    this.columns = columns
  }

  override fun presentation(): String = "${super.presentation()} columns: ${columns.joinToString()}"
}

/** The column names of "['a' 'b']", as numpy prints an array of names. */
fun String.getInformationColumns(): List<String> {
  val inside = Regex("""\[(.*)]""", RegexOption.DOT_MATCHES_ALL).find(this)?.groupValues?.get(1) ?: throw CannotRetrieveColumnDataException(this)
  return Regex("""'([^']*)'""").findAll(inside).map { it.groupValues[1] }.toList()
}
