// Stand-in for the Python plug-in's debugger values and frames: values read through a frame accessor, children loaded on demand.
package com.jetbrains.python.debugger

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XNamedValue
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList

class PyDebuggerException(message: String) : Exception(message)

class ArrayChunk(val colHeaders: List<ColHeader>) {
  class ColHeader(val label: String)
}

interface PyFrameAccessor {
  val project: Project?
  fun evaluate(expression: String, execute: Boolean, doTrunc: Boolean): PyDebugValue
  fun loadFrame(frame: XStackFrame?): XValueChildrenList?
  fun loadVariable(value: PyDebugValue): XValueChildrenList?
  fun getArrayItems(value: PyDebugValue, rowOffset: Int, colOffset: Int, rows: Int, cols: Int, format: String): ArrayChunk?

  interface PyDebugCallback<T> {
    fun ok(value: T?)
    fun error(exception: PyDebuggerException)
  }

  class PyAsyncValue<T>(val debugValue: PyDebugValue, val callback: PyDebugCallback<T>)
}

open class PyDebugValue(
  name: String,
  val type: String?,
  val typeQualifier: String?,
  val value: String?,
  val isContainer: Boolean,
  val isReturnedVal: Boolean?,
  val isIPythonHidden: Boolean,
  val isErrorOnEval: Boolean,
  val isTruncated: Boolean,
  var parent: PyDebugValue?,
  var frameAccessor: PyFrameAccessor,
) : XNamedValue(name) {
  val visibleName: String get() = name

  /** The expression of the value: a child is an item of its sequence or mapping parent, else an attribute. */
  val evaluationExpression: String
    get() = parent?.let { p -> if (p.type in setOf("list", "tuple", "dict")) "${p.evaluationExpression}[$name]" else "${p.evaluationExpression}.$name" } ?: name

  override fun presentation(): String = "$name = {$type} $value"

  override fun computeChildren(node: XCompositeNode) {
    // Loads on the calling thread, and a PyDebuggerException from loadVariable propagates to the
    // caller; the plug-in loads on a pooled thread and shows such an error in node.
    if (isContainer) frameAccessor.loadVariable(this)?.let { node.addChildren(it, true) }
  }
}

class PyStackFrameInfo(val threadId: String, val id: String, val name: String, val position: PySourcePosition?)

class PyThreadInfo(val id: String, val name: String?, val frames: List<PyStackFrameInfo>?, val stopReason: Int, val message: String)

open class PyStackFrame(val project: Project, val frameAccessor: PyFrameAccessor, val frameInfo: PyStackFrameInfo, private val position: XSourcePosition?) : XStackFrame() {
  override val sourcePosition: XSourcePosition? get() = position

  override fun computeChildren(node: XCompositeNode) {
    // Loads on the calling thread and lets a PyDebuggerException propagate, where the plug-in
    // loads on a pooled thread and reports the error in node.
    frameAccessor.loadFrame(this)?.let { node.addChildren(it, true) }
    com.intellij.openapi.application.ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).stackFrameRefreshed()
  }

  interface PyStackFrameRefreshedListener {
    fun stackFrameRefreshed()
  }

  companion object {
    @JvmField
    val TOPIC: Topic<PyStackFrameRefreshedListener> = Topic("Python frames", PyStackFrameRefreshedListener::class.java)
  }
}

/** A position in a Python file as the debugger gives it: the file's path and line. */
open class PySourcePosition(val file: String, val line: Int)

class PyDebuggerEditorsProvider

object PyVariableViewSettings {
  class SimplifiedView(private val debugProcess: Any?) : AnAction("Simplified Variables View") {
    override fun actionPerformed(e: AnActionEvent) {}
  }

  class VariablesPolicyGroup : DefaultActionGroup("Variables Loading Policy", true) {
    private val listeners = mutableListOf<() -> Unit>()
    fun addValuesPolicyListener(listener: () -> Unit) { listeners += listener }
  }
}
