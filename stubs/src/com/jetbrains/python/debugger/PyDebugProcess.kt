// Stand-in for the Python plug-in's debug process: it accepts one connection of the debugged Python on its server socket, then calls
// afterConnect(); the stand-in's pydev protocol has no frames or values.
package com.jetbrains.python.debugger

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.notification.NotificationGroup
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

interface PyPositionConverter {
  fun convertToPython(position: XSourcePosition): PySourcePosition
  fun convertFromPython(position: PySourcePosition, frameName: String): XSourcePosition?
}

class PyLocalPositionConverter {
  fun convertPythonToFrame(file: String, line: Int): PySourcePosition = PySourcePosition(file, line)
}

open class PyDebugProcess(
  session: XDebugSession, private val serverSocket: ServerSocket, val executionConsole: ExecutionConsole, private val processHandler: ProcessHandler?,
  multiProcess: Boolean,
) : XDebugProcess(session), PyFrameAccessor {
  protected var myPositionConverter: PyPositionConverter? = null
  private var socket: Socket? = null
  override val project: Project get() = session.project
  val connectionMessage = "Waiting for the kernel to connect"
  val connectionTitle = "Jupyter Debugger"
  open val currentFrameSourcePosition: XSourcePosition? get() = null

  @Volatile
  var isConnected: Boolean = false
    private set

  override fun sessionInitialized() = waitForConnection(connectionMessage, connectionTitle)

  protected fun waitForConnection(message: String, title: String) {
    thread(isDaemon = true, name = title) {
      socket = runCatching { serverSocket.accept() }.getOrNull() ?: return@thread
      isConnected = true
      println("[debugger] connected")
      afterConnect()
    }
  }

  open fun afterConnect() {}
  open fun isSimplifiedView(): Boolean = false
  open fun showWarning(warningId: String?) {}
  fun doGetProcessHandler(): ProcessHandler? = processHandler

  override fun evaluate(expression: String, execute: Boolean, doTrunc: Boolean): PyDebugValue = throw PyDebuggerException("No values over the stand-in's pydev connection")
  override fun loadFrame(frame: XStackFrame?): XValueChildrenList? = null
  override fun loadVariable(value: PyDebugValue): XValueChildrenList? = null
  override fun getArrayItems(value: PyDebugValue, rowOffset: Int, colOffset: Int, rows: Int, cols: Int, format: String): ArrayChunk? = null

  override fun stop() {
    isConnected = false
    socket?.close()
    serverSocket.close()
    processHandler?.destroyProcess()
    session.stop()
  }

  companion object {
    private val group = NotificationGroup("Python Debugger")

    @JvmStatic
    fun getNotificationGroup(): NotificationGroup = group
  }
}

@Service(Service.Level.PROJECT)
class PyDebuggerOptionsProvider {
  /**
   * Fixed to false, unlike the plug-in's option, which the user can change.
   */
  val isRunDebuggerInServerMode: Boolean get() = false

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PyDebuggerOptionsProvider = project.getService(PyDebuggerOptionsProvider::class.java)
  }
}
