/*
 * Debugs one cell on a kernel that has its own debugger. The process forwards breakpoints,
 * stepping, and frame, variable and evaluation requests to a JupyterRemoteDebuggerAdapter.
 * threadSuspended records the suspended thread and tells the session where it stopped. The cell's
 * code, file and start position are captured when the process is made, and the breakpoint lines
 * sent to the adapter count from 1 at the cell's first line. The closure at the end creates this
 * process for a session.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.py.debugger.JupyterCellSourcePosition
import com.intellij.jupyter.py.editor.getCellPositionForJupyterCell
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.ArrayChunk
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PyThreadInfo
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell
import java.util.concurrent.CompletableFuture

/**
 * The debug process of one cell on a kernel with a debugger: the kernel's debug adapter drives it, and it is the frame accessor of the
 * suspended frames.
 */
class JupyterCellDebugProcess(
  session: XDebugSession,
  val cell: JupyterPsiCell,
  val cellPointer: NotebookIntervalPointer,
  notebookSession: CompletableFuture<JupyterNotebookSession>,
) : XDebugProcess(session), PyFrameAccessor {
  /**
   * The text is read inside a read action, so this is the cell's code when the process is made,
   * not later edits.
   */
  val cellCode: String = ReadAction.compute<String, RuntimeException> { cell.source.text }
  val cellVirtualFile: VirtualFile? = cell.file
  /**
   * Null when the cell's start is not found; then registerBreakpoint ignores every breakpoint.
   */
  val cellPosition: JupyterCellSourcePosition? = getCellPositionForJupyterCell(cell.file, cell)
  /**
   * The adapter is built with this process, so it can call back into it.
   */
  private val adapter = JupyterRemoteDebuggerAdapter(this, notebookSession)

  /**
   * Volatile because threadSuspended writes it while the step and frame calls read it, which may
   * happen on different threads.
   */
  @Volatile
  private var suspendedThread: PyThreadInfo? = null
  /**
   * Both getters need a suspended thread; before any suspension, or with no frames, they throw.
   */
  private val threadId: Int get() = suspendedThread!!.id.toInt()
  /**
   * The top frame is the first of the thread's frames.
   */
  private val frameId: Int get() = suspendedThread!!.frames!!.first().id.toInt()

  override val project: Project get() = session.project

  /**
   * Starts the adapter's first run once the session is set up.
   */
  override fun sessionInitialized() = adapter.initialRun()

  /** A breakpoint of the notebook's document, at its line of the cell. */
  override fun registerBreakpoint(breakpoint: XLineBreakpoint<*>) {
    val start = cellPosition?.start?.line ?: return
    adapter.registeredBreakpoints[breakpoint.line - start + 1] = breakpoint
    // The adapter is then asked to bring its breakpoints in step.
    adapter.synchronizeBreakpoints()
  }

  fun threadSuspended(thread: PyThreadInfo, updateSourcePosition: Boolean) {
    suspendedThread = thread
    // The suspend context's stack is built from the thread, so the session shows that thread's
    // frames.
    session.positionReached(object : XSuspendContext() {
      override val activeExecutionStack: XExecutionStack = JupyterRemoteExecutionStack(this@JupyterCellDebugProcess, thread)
    })
  }

  /**
   * Resume and step over act on the suspended thread; step into also needs its top frame.
   */
  override fun resume(context: XSuspendContext?) = adapter.resume(threadId)
  override fun startStepOver(context: XSuspendContext?) = adapter.stepOver(threadId)
  override fun startStepInto(context: XSuspendContext?) = adapter.stepInto(threadId, frameId)
  override fun stop() = adapter.handleStop()

  /**
   * A frame from this debugger gives its own id; any other frame, or null, falls back to the top
   * frame.
   */
  override fun loadFrame(frame: XStackFrame?): XValueChildrenList = adapter.loadFrame((frame as? JupyterRemotePyStackFrame)?.frameId ?: frameId)
  override fun loadVariable(value: PyDebugValue): XValueChildrenList? = adapter.loadVariable(value)
  /**
   * Expressions are always evaluated in the top frame of the suspended thread.
   */
  override fun evaluate(expression: String, execute: Boolean, doTrunc: Boolean): PyDebugValue = adapter.evaluate(expression, frameId)
  override fun getArrayItems(value: PyDebugValue, rowOffset: Int, colOffset: Int, rows: Int, cols: Int, format: String): ArrayChunk? = null
}

// Starts the debug process of the cell on the notebook's session.
internal class JupyterRemoteDebugRunnerCreateDebugSessionClosure(
  private val project: Project,
  private val notebookSession: CompletableFuture<JupyterNotebookSession>,
  private val cell: JupyterPsiCell,
  private val cellPointer: NotebookIntervalPointer,
) : XDebugProcessStarter() {
  /**
   * Creates the process when the session starts it, passing on the future of the notebook's
   * session for the adapter.
   */
  override fun start(session: XDebugSession): XDebugProcess = JupyterCellDebugProcess(session, cell, cellPointer, notebookSession)
}
