// Stand-in for IntelliJ Platform's debugger: positions in files, sessions of debug processes, breakpoints.
package com.intellij.xdebugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface XSourcePosition {
  val line: Int
  val offset: Int
  val file: VirtualFile
}

abstract class XDebugProcess(val session: XDebugSession) {
  open fun sessionInitialized() {}
  open fun stop() {}
  open fun resume(context: com.intellij.xdebugger.frame.XSuspendContext?) {}
  open fun startStepOver(context: com.intellij.xdebugger.frame.XSuspendContext?) {}
  open fun startStepInto(context: com.intellij.xdebugger.frame.XSuspendContext?) {}
  open fun registerBreakpoint(breakpoint: com.intellij.xdebugger.breakpoints.XLineBreakpoint<*>) {}
}

abstract class XDebugProcessStarter {
  abstract fun start(session: XDebugSession): XDebugProcess
}

/** A debug session: its process, the breakpoints of the IDE registered with it, and where it is suspended. */
class XDebugSession internal constructor(val project: Project, val sessionName: String) {
  lateinit var debugProcess: XDebugProcess
    internal set

  @Volatile
  var isStopped: Boolean = false
    private set

  @Volatile
  var suspendContext: com.intellij.xdebugger.frame.XSuspendContext? = null
    private set

  fun positionReached(context: com.intellij.xdebugger.frame.XSuspendContext) {
    suspendContext = context
    println("[debugger] suspended at ${context.activeExecutionStack?.getTopFrame()?.sourcePosition?.let { "line ${it.line + 1}" }}")
  }

  /**
   * Only prints the message, where the platform shows the error to the user.
   */
  fun reportError(message: String) = println("[debugger] error: $message")

  private val stopping = java.util.concurrent.atomic.AtomicBoolean()

  /** Stops the process; the session counts as stopped once that is done. */
  fun stop() {
    if (!stopping.compareAndSet(false, true)) return
    debugProcess.stop()
    println("[debugger] session $sessionName stopped")
    isStopped = true
  }
}

@com.intellij.openapi.components.Service(com.intellij.openapi.components.Service.Level.PROJECT)
class XDebuggerManager(private val project: Project) {
  /** The lines (0-based) of the line breakpoints of each file. */
  val breakpoints = java.util.concurrent.ConcurrentHashMap<VirtualFile, MutableSet<Int>>()

  @Volatile
  var lastSession: XDebugSession? = null
    private set

  fun startSessionAndShowTab(name: String, icon: javax.swing.Icon?, contentToReuse: Any?, skipOnAnyAction: Boolean, starter: XDebugProcessStarter): XDebugSession {
    val session = XDebugSession(project, name).also { lastSession = it }
    session.debugProcess = starter.start(session)
    // Opens no debugger tab, unlike the platform's method; the start is only printed.
    println("[debugger] session $name started")
    // Each breakpoint goes to the process's registerBreakpoint, where the platform passes
    // breakpoints through the process's breakpoint handlers.
    breakpoints.forEach { (file, lines) -> lines.forEach { session.debugProcess.registerBreakpoint(com.intellij.xdebugger.breakpoints.XLineBreakpoint<Any>(file, it)) } }
    session.debugProcess.sessionInitialized()
    return session
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): XDebuggerManager = project.getService(XDebuggerManager::class.java)
  }
}
