package com.intellij.jupyter.py.debugger.remote

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel
import com.intellij.jupyter.py.debugger.notebookPosition
import com.intellij.jupyter.py.debugger.remote.dap.Scope
import com.intellij.jupyter.py.debugger.remote.dap.Variable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueGroup
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PySourcePosition
import com.jetbrains.python.debugger.PyStackFrame
import com.jetbrains.python.debugger.PyStackFrameInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

object JupyterRemoteDebugLog {
  val LOG: Logger = Logger.getInstance("#com.intellij.jupyter.py.debugger.remote")
}

/** Why a thread stopped, as the Debug Adapter Protocol names it. */
enum class StopReason { STEP, BREAKPOINT, EXCEPTION, PAUSE, ENTRY, GOTO, FUNCTION_BREAKPOINT, DATA_BREAKPOINT, INSTRUCTION_BREAKPOINT }

/** A debug request of the kernel's debugger, on the control channel of the session. */
class JupyterDebugRequestMessageBuilder(private val content: ObjectNode, private val sessionId: String) {
  /**
   * Debug requests go on the control channel, which the kernel reads apart from the shell channel,
   * so they are answered even while a cell is running.
   */
  fun build(): JupyterMessage = JupyterMessage.request("debug_request", content, sessionId, JupyterMessageChannel.CONTROL)
}

/** The debug request that dumps a cell's code to a file of the kernel. */
class JupyterDumpCellRequestMessageBuilder(private val content: ObjectNode, private val sessionId: String) {
  /**
   * Dumping a cell is itself a debug request; only the content differs.
   */
  fun build(): JupyterMessage = JupyterDebugRequestMessageBuilder(content, sessionId).build()
}

/** A variable of the kernel's debugger: its children are read by its reference. */
class JupyterRemotePyDebugValue(item: Variable, val parentReference: Int, debugProcess: JupyterCellDebugProcess) :
  PyDebugValue(item.name, item.type, null, item.value, item.variablesReference > 0, null, false, false, false, null, debugProcess) {
  /**
   * This is the reference that a variables request takes to read the children; parentReference is
   * the scope or value it was listed under.
   */
  val variableReference: Int = item.variablesReference
}

/** A frame of the kernel's debugger. */
class JupyterRemotePyStackFrame(project: Project, frameAccessor: PyFrameAccessor, frameInfo: PyStackFrameInfo, position: XSourcePosition?) :
  PyStackFrame(project, frameAccessor, frameInfo, position) {
  /**
   * The number that scopes, evaluate and stepInTargets requests take as frameId.
   */
  val frameId: Int get() = frameInfo.id.toInt()
}

/** Positions of the kernel's frames (1-based lines of the notebook) in the notebook's editor. */
class JupyterRemotePositionConverter {
  fun convertFromPython(position: PySourcePosition?, frameName: String): XSourcePosition? {
    // A path that the local file system can't find gives no position, so the frame shows without
    // source.
    val file = position?.let { LocalFileSystem.getInstance().findFileByPath(it.file) } ?: return null
    return notebookPosition(file, position.line - 1)
  }
}

internal object JupyterRemoteDebuggerAdapterExecuteDebugThisThreadClosure : JupyterExecutionCallbackAdapter()

// Ends the session when the cell has run to its end.
internal class JupyterRemoteDebuggerAdapterExecuteCellClosure1x2(private val adapter: JupyterRemoteDebuggerAdapter) : (JupyterMessage) -> Unit {
  override fun invoke(message: JupyterMessage) {
    // Only an idle status ends the session; every other message is ignored.
    if (message.msgType == "status" && message.messageContent["execution_state"].asText() == "idle") adapter.debugProcess.session.stop()
  }
}

internal class JupyterRemoteDebuggerAdapterGetThreadsResponseClosure(private val adapter: JupyterRemoteDebuggerAdapter) : suspend (CoroutineScope) -> JupyterMessage {
  /**
   * Each call takes the adapter's current seq for the request.
   */
  override suspend fun invoke(scope: CoroutineScope): JupyterMessage = adapter.notebookSession.threadsAlive(adapter.seq)
}

internal class JupyterRemoteDebuggerAdapterGetThreadsStackTraceResponseClosure2x1(private val adapter: JupyterRemoteDebuggerAdapter, private val threadId: Int) :
  suspend (CoroutineScope) -> JupyterMessage {
  override suspend fun invoke(scope: CoroutineScope): JupyterMessage = adapter.notebookSession.stackTrace(adapter.seq, threadId)
}

// The variables of a scope of a frame, as a group.
internal class JupyterRemoteDebuggerAdapterLoadFrameGroupNodeClosure(
  private val scope: Scope, private val adapter: JupyterRemoteDebuggerAdapter, name: String,
) : XValueGroup(name) {
  override fun computeChildren(node: XCompositeNode) {
    val list = XValueChildrenList()
    // runBlocking holds the calling thread until the variables of the scope arrive.
    runBlocking { adapter.getVariables(scope.variablesReference) }.forEach { list.add(JupyterRemotePyDebugValue(it, scope.variablesReference, adapter.debugProcess)) }
    // true: the whole list is added in one batch, so the node is complete.
    node.addChildren(list, true)
  }
}
