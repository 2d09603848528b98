/*
 * Serves the Python debugger's frame accessor calls from a notebook's kernel. Each call builds a
 * script that defines _jupyter_vars, calls it with a mode and an expression, then deletes it.
 * executeCommand runs the script, and the matching parse function reads the XML it prints.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCodeWrapper
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.ArrayChunk
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyFrameAccessor

/**
 * The variables of a notebook's kernel as a frame: each request runs a command on the kernel that prints the values in the pydev
 * XML format.
 */
class JupyterVarsFrameAccessor(project: Project, notebookFile: BackedNotebookVirtualFile) : JupyterVarsFrameExecutor(project, notebookFile), PyFrameAccessor {
  /**
   * Uses the notebook's project.
   */
  override val project: Project get() = notebookProject

  /** The user's variables of the kernel. */
  fun getEnvState(): XValueChildrenList? = loadFrame(null)

  /**
   * The frame is ignored; the kernel's user namespace stands as the one frame.
   */
  override fun loadFrame(frame: XStackFrame?): XValueChildrenList? = parseFrameVars(executeCommand(command("globals", null)), null, this)

  /**
   * Lists children by evaluating the value's evaluationExpression: dict entries are named by the
   * repr of their keys, DataFrame columns by column name, lists, tuples and sets by index, and
   * other objects by their attributes.
   */
  override fun loadVariable(value: PyDebugValue): XValueChildrenList? = parseFrameVars(executeCommand(command("children", value.evaluationExpression)), value, this)

  /**
   * execute and doTrunc are ignored; the result is one variable named by the expression itself.
   */
  override fun evaluate(expression: String, execute: Boolean, doTrunc: Boolean): PyDebugValue = parseVar(executeCommand(command("eval", expression)), this)

  /**
   * Offsets, sizes and format are ignored; only the column headers come back.
   */
  override fun getArrayItems(value: PyDebugValue, rowOffset: Int, colOffset: Int, rows: Int, cols: Int, format: String): ArrayChunk =
    parseArrayChunk(executeCommand(command("columns", value.evaluationExpression)), value.name, this)

  /** The values are loaded in full whatever the policy, so a new policy changes nothing. */
  fun updateLoadingPolicy() {}

  /**
   * A null expression becomes Python None; any other expression goes through
   * JupyterCodeWrapper.wrapString. For example, ("children", "df") appends
   * "_jupyter_vars('children', <wrapped df>)" and then "del _jupyter_vars", so the helper does not
   * stay in the namespace.
   */
  private fun command(mode: String, expression: String?): String =
    VARIABLES_COMMAND + "_jupyter_vars('$mode', ${expression?.let { JupyterCodeWrapper.wrapString(it) } ?: "None"})\ndel _jupyter_vars\n"

  /**
   * The script skips names starting with an underscore, the hidden shell names, and modules,
   * functions and classes. It cuts each value to 200 characters plus "...", and shows a DataFrame
   * by its column names. quoteattr escapes every attribute, and isContainer prints as True or
   * False.
   */
  companion object {
    // language=Python
    private val VARIABLES_COMMAND = """
      def _jupyter_vars(mode, expression):
          import types
          from xml.sax.saxutils import quoteattr
          ns = get_ipython().user_ns
          def is_container(v):
              return isinstance(v, (list, tuple, dict, set)) or type(v).__name__ == 'DataFrame'
          def var(name, v):
              t = type(v)
              value = str(v.columns.values) if t.__name__ == 'DataFrame' else repr(v)
              value = value if len(value) <= 200 else value[:200] + '...'
              return '<var name=%s type=%s qualifier=%s value=%s isContainer="%s" />' % (
                  quoteattr(str(name)), quoteattr(t.__name__), quoteattr(t.__module__), quoteattr(value), is_container(v))
          if mode == 'globals':
              hidden = ('In', 'Out', 'exit', 'quit', 'get_ipython')
              items = [(n, v) for n, v in ns.items() if not n.startswith('_') and n not in hidden
                       and not isinstance(v, (types.ModuleType, types.FunctionType, type))]
          else:
              v = eval(expression, ns)
              if mode == 'columns':
                  print('<xml>' + ''.join('<colHeader label=%s />' % quoteattr(str(c)) for c in v.columns) + '</xml>')
                  return
              if mode == 'eval':
                  items = [(expression, v)]
              elif isinstance(v, dict):
                  items = [(repr(k), x) for k, x in v.items()]
              elif type(v).__name__ == 'DataFrame':
                  items = [(str(c), v[c]) for c in v.columns]
              elif isinstance(v, (list, tuple, set)):
                  items = list(enumerate(v))
              else:
                  items = list(vars(v).items())
          print('<xml>' + ''.join(var(n, x) for n, x in items) + '</xml>')
      """.trimIndent() + "\n"
  }
}
