/*
 * Sends command text through the project's Jupyter variables command executor for one notebook
 * file, then turns the text replies into Python debugger values with `ProtocolParser`.
 * Frame-variable parsing links each value to its parent and frame accessor, and fills in column
 * information for data frames, trying two ways. Single-value and array parsing throw on empty or
 * unparsable replies. Frame-variable parsing logs and returns null instead. Async parsing hands
 * each parsed value to its pending callback by position.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.ArrayChunk
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyDebuggerException
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.pydev.ProtocolParser
import com.jetbrains.python.debugger.values.CannotRetrieveColumnDataException
import com.jetbrains.python.debugger.values.DataFrameDebugValue
import com.jetbrains.python.debugger.values.getInformationColumns

/**
 * A class to execute commands and parse frame variables.
 */
open class JupyterVarsFrameExecutor(
  val notebookProject: Project,
  val notebookFile: BackedNotebookVirtualFile
) {

  /**
   * Obtained once at construction, so every command from this instance goes through the same
   * project-level executor.
   */
  private val commandExecutor: PythonJupyterVarsCommandExecutor = PythonJupyterVarsCommandExecutor.getInstance(notebookProject)

  fun executeCommand(command: String): String = commandExecutor.executeCommand(command, notebookFile)

  fun parseFrameVars(
    result: String, parentValue: PyDebugValue?, frameAccessor: PyFrameAccessor
  ): XValueChildrenList? {
    // An empty reply is logged and turned into null, not thrown, so callers must handle null.
    if (result.isEmpty()) {
      LOG.warn("Failed to load Jupyter variables: result is empty")
      return null
    }
    return try {
      val values = ProtocolParser.parseValues(result, frameAccessor)
      val variables = XValueChildrenList(values.size)
      for (debugValue in values) {
        if (parentValue != null) {
          debugValue.parent = parentValue
        }
        // Column information is filled only for data frames whose parent is not itself a data
        // frame.
        if (debugValue is DataFrameDebugValue && parentValue !is DataFrameDebugValue) {
          handleDataFrameDebugValue(debugValue, frameAccessor)
        }
        debugValue.frameAccessor = frameAccessor
        variables.add(debugValue.visibleName, debugValue)
      }
      variables
    }
    catch (e: Exception) {
      LOG.warn("Failed to load Jupyter variables: $result", e)
      null
    }
  }

  /**
   * Tries the value's own text first and returns on success. If that yields null or throws
   * `CannotRetrieveColumnDataException`, it rebuilds a column list from the array chunk's header
   * labels and parses that instead. Failures of either attempt are only logged, and the value's
   * columns are left as they were.
   */
  private fun handleDataFrameDebugValue(
    dataFrameDebugValue: DataFrameDebugValue,
    frameAccessor: PyFrameAccessor
  ) {
    try {
      dataFrameDebugValue.value?.getInformationColumns()?.let {
        dataFrameDebugValue.setColumns(it)
        return
      }
    }
    catch (e: CannotRetrieveColumnDataException) {
      LOG.warn("Can't retrieve column data [1 attempt]")
    }
    try {
      // Header labels `a` and `b` are joined as `['a' 'b']` before being parsed as column
      // information.
      frameAccessor.getArrayItems(dataFrameDebugValue, 0, 0, 0, 0, "%s")?.colHeaders
        ?.joinToString(prefix = "[", separator = " ", postfix = "]") { "'${it.label}'" }
        ?.getInformationColumns()?.let {
          dataFrameDebugValue.setColumns(it)
        }
    }
    catch (e: CannotRetrieveColumnDataException) {
      LOG.warn("Can't retrieve column data [2 attempt]")
    }
  }

  fun parseVar(result: String, frameAccessor: PyFrameAccessor): PyDebugValue {
    if (result.isEmpty()) {
      throw JupyterExecutionException(
        JupyterBundle.message("jupyter.failed.to.evaluate.expression", result)
      )
    }
    return try {
      ProtocolParser.parseValue(result, frameAccessor)
    }
    catch (e: Exception) {
      // The original cause is dropped. Only the raw reply survives, in the message.
      throw Exception("Failed to evaluate expression: $result")
    }
  }

  fun parseArrayChunk(result: String, varName: String, frameAccessor: PyFrameAccessor): ArrayChunk {
    if (result.isEmpty()) {
      throw JupyterExecutionException(
        JupyterBundle.message("jupyter.failed.to.load.variable", varName)
      )
    }
    return try {
      ProtocolParser.parseArrayValues(result, frameAccessor)
    }
    catch (e: Exception) {
      throw Exception("Failed to load array: $result")
    }
  }

  fun parseAsyncValues(
    result: String, vars: List<PyFrameAccessor.PyAsyncValue<String>>, frameAccessor: PyFrameAccessor
  ) {
    try {
      val debugValues = ProtocolParser.parseValues(result, frameAccessor)
      // Pairing is by position: the i-th parsed value completes the i-th pending request.
      for (i in debugValues.indices) {
        val value = debugValues[i]
        vars[i].callback.ok(value.value)
      }
    }
    catch (e: Exception) {
      // On any failure, every pending callback receives an error carrying the raw reply, including
      // callbacks already completed in the loop.
      for (v in vars) {
        v.callback.error(PyDebuggerException(result))
      }
    }
  }

  companion object {
    private val LOG = Logger.getInstance(JupyterVarsFrameExecutor::class.java)
  }
}
