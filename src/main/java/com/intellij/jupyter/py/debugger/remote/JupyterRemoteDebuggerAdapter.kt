/*
 * Runs the Jupyter kernel's debugger for a single notebook cell by sending Debug Adapter
 * Protocol-style requests through a JupyterNotebookSession, and turns the JSON replies into
 * PyCharm debugger threads, frames and values. initialRun launches the startup sequence on the IO
 * dispatcher. That sequence checks the kernel, initializes, attaches, dumps the cell, enables
 * debugging on the kernel thread, sends breakpoints, confirms configuration, executes the cell and
 * waits for the first stop. Resume and step commands run in background coroutines that end in
 * handleStopEvent, which reports the suspended thread to debugProcess. Thread, frame, variable and
 * evaluate queries block their caller with runBlocking. The dumped remote path and the
 * configuration-done flag are set during startup and read later by synchronizeBreakpoints.
 */
package com.intellij.jupyter.py.debugger.remote

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.extensions.JupyterPsiCellExt.getJupyterBackedVirtualFileOrThrow
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueManager
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.py.debugger.remote.dap.DumpCellRequest
import com.intellij.jupyter.py.debugger.remote.dap.DumpCellRequestArguments
import com.intellij.jupyter.py.debugger.remote.dap.DumpCellResponse
import com.intellij.jupyter.py.debugger.remote.dap.EvaluateResponseImpl
import com.intellij.jupyter.py.debugger.remote.dap.Scope
import com.intellij.jupyter.py.debugger.remote.dap.ScopesResponseImpl
import com.intellij.jupyter.py.debugger.remote.dap.StackFrame
import com.intellij.jupyter.py.debugger.remote.dap.StackTraceResponseImpl
import com.intellij.jupyter.py.debugger.remote.dap.StepInTargetsResponseImpl
import com.intellij.jupyter.py.debugger.remote.dap.ThreadEventImpl
import com.intellij.jupyter.py.debugger.remote.dap.ThreadResponseImpl
import com.intellij.jupyter.py.debugger.remote.dap.Variable
import com.intellij.jupyter.py.debugger.remote.dap.VariablesResponseImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.debug
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyLocalPositionConverter
import com.jetbrains.python.debugger.PyStackFrameInfo
import com.jetbrains.python.debugger.PyThreadInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KProperty

class JupyterRemoteDebuggerAdapter(
  internal val debugProcess: JupyterCellDebugProcess,
  private val notebookSessionSupplier: CompletableFuture<JupyterNotebookSession>,
) : CoroutineScope {
  companion object {
    private const val CLIENT_ID = "dataspell"
    private const val CLIENT_NAME = "DataSpell"
    private const val ADAPTER_ID = "DataSpell"
  }

  /**
   * The scope is a child of the project's notebook disposable, so disposing that cancels every
   * coroutine launched here. SupervisorJob keeps one failed request coroutine from cancelling its
   * siblings.
   */
  override val coroutineContext: CoroutineContext = NotebookDisposable.forProject(debugProcess.session.project).coroutineContext.let { it + SupervisorJob(it[Job]) }

  /**
   * Each read goes through the getValue extension below, so every request made here gets a new
   * number. Startup requests read 1 for initialize, 2 for attach, 3 for the dump and 4 for
   * breakpoints, unless another request takes a number in between.
   */
  internal val seq: Int by AtomicInteger(1)

  /**
   * Blocks until the session future completes, so the first access must happen off the UI thread;
   * initialRun makes that first access from its IO coroutine.
   */
  internal val notebookSession: JupyterNotebookSession by lazy {
    ApplicationManager.getApplication().assertIsNonDispatchThread()
    notebookSessionSupplier.get()
  }

  // Every read of the delegated property yields the next sequence number.
  private operator fun AtomicInteger.getValue(thisRef: Any?, property: KProperty<*>): Int = getAndIncrement()

  /**
   * The keys are the line numbers sent to the kernel; setBreakpoints always sends the full key set
   * rather than a difference.
   */
  internal val registeredBreakpoints = ConcurrentHashMap<Int, XLineBreakpoint<*>>()

  /**
   * Set only by dumpCell. Reading it earlier throws UninitializedPropertyAccessException, which is
   * why synchronizeBreakpoints checks isConfigurationDone first.
   */
  private lateinit var dumpedCellRemotePath: String

  /**
   * Written by the startup coroutine on an IO thread and read by whichever thread calls
   * synchronizeBreakpoints, so it needs volatile visibility.
   */
  @Volatile
  private var isConfigurationDone = false

  /**
   * Lazy so that debugProcess.cellPointer is read only when the cell is first executed. The
   * options mark the run as a debug run that neither updates outputs nor requests completion.
   */
  private val cellExecutionOptions: JupyterExecutionTask.Options by lazy {
    JupyterExecutionTask.Options(
      purpose = JupyterExecutionTask.Purpose.DEBUG,
      pointer = debugProcess.cellPointer,
      requestCompletion = false,
      updateOutputs = false,
      storeInputAndReset = true,
      lightExecution = false,
    )
  }

  /**
   * The order matters. Breakpoints need the remote path returned by dumpCell, and they must reach
   * the kernel before configurationDone. The kernel thread must be marked with debug_this_thread
   * before the cell is submitted. If the kernel check fails, the scope is cancelled and this
   * coroutine stops at its next suspension point.
   */
  fun initialRun() {
    launch(Dispatchers.IO) {
      JupyterRemoteDebugLog.LOG.debug("Checking if the kernel supports debugging...")
      ensureRemoteKernelSupportsDebugging()

      JupyterRemoteDebugLog.LOG.debug { "Initializing a debug adapter..." }
      initialize()

      JupyterRemoteDebugLog.LOG.debug { "Attaching to the debug adapter..." }
      attach()

      JupyterRemoteDebugLog.LOG.debug { "Dumping the cell..." }
      dumpCell(debugProcess.cellCode)

      JupyterRemoteDebugLog.LOG.debug { "Initializing a thread debugging..." }
      executeDebugThisThread()

      JupyterRemoteDebugLog.LOG.debug { "Sending breakpoints..." }
      setBreakpoints(dumpedCellRemotePath, Collections.list(registeredBreakpoints.keys()))

      JupyterRemoteDebugLog.LOG.debug { "Sending the 'configuration done' request..." }
      configurationDone()

      JupyterRemoteDebugLog.LOG.debug { "Executing the cell..." }
      executeCell()

      JupyterRemoteDebugLog.LOG.debug { "Starting waiting for the suspension..." }
      waitForThreadSuspend()
    }
  }

  private fun ensureRemoteKernelSupportsDebugging() {
    val debuggerLaunchKernelMetadata = notebookSession.kernelSpec.metadata
    // Debugging is rejected when the metadata is absent, has no "debugger" key, or holds anything
    // other than boolean true. With Jackson, booleanValue gives false for a non-boolean node, so a
    // string "true" is also rejected.
    val debuggerIsNotSupported = debuggerLaunchKernelMetadata == null || !debuggerLaunchKernelMetadata.has("debugger") || !debuggerLaunchKernelMetadata.get("debugger").booleanValue()
    if (debuggerIsNotSupported) {
      debugProcess.session.reportError(JupyterBundle.message("Jupyter.debugger.remote.warning"))
      debugProcess.session.stop()
      // Cancels the whole adapter scope, not only this coroutine, after the session has already
      // been stopped.
      cancel("Remote kernel doesn't support debugging.")
    }
  }

  private suspend fun initialize() {
    notebookSession.initializeRequest(
      seq = seq,
      clientID = CLIENT_ID,
      clientName = CLIENT_NAME,
      adapterID = ADAPTER_ID,
    )
  }

  private suspend fun attach() {
    notebookSession.attach(seq)
  }

  private suspend fun dumpCell(cellCode: String) {
    val dumpCellRequestArguments = DumpCellRequestArguments(code = cellCode)
    val dumpCellRequest = DumpCellRequest(seq = seq, arguments = dumpCellRequestArguments)
    // The request object is converted to a Jackson ObjectNode because the kernel client takes raw
    // JSON content.
    val dumpCellRequestContent = jackson.convertValue(dumpCellRequest, ObjectNode::class.java)
    val dumpCellResponse = notebookSession.kernelClient.dumpCell(dumpCellRequestContent, notebookSession.sessionId)
    // The kernel reports where it stored the cell source; breakpoints must use this remote path
    // rather than the local file path.
    dumpedCellRemotePath = jackson.convertValue(dumpCellResponse.messageContent, DumpCellResponse::class.java).body.sourcePath
  }

  /**
   * Sent straight through the kernel client rather than the execution queue, and its result is not
   * awaited here.
   */
  private fun executeDebugThisThread() {
    // language=Python
    val executionCode = """
      import debugpy
      debugpy.debug_this_thread()
      """.trimIndent()
    notebookSession
      .kernelClient
      .execute(executionCode, notebookSession.sessionId, JupyterRemoteDebuggerAdapterExecuteDebugThisThreadClosure, emptyList(), true)
  }

  /**
   * Before configuration is done this returns immediately, because initialRun will send the
   * current breakpoint set itself. Afterwards it blocks the calling thread until the kernel
   * acknowledges the new set.
   */
  fun synchronizeBreakpoints() {
    if (!isConfigurationDone) {
      return
    }

    runBlocking(Dispatchers.IO) {
      setBreakpoints(dumpedCellRemotePath, Collections.list(registeredBreakpoints.keys()))
    }
  }

  private suspend fun setBreakpoints(path: String, lines: Collection<Int>) {
    notebookSession.setBreakpoints(seq, path, lines)
  }

  private suspend fun configurationDone() {
    notebookSession.configurationDone(seq)
    // The flag is set only after the request has returned, so a breakpoint change made in between
    // is ignored here. It is still covered by the set that initialRun already sent.
    isConfigurationDone = true
  }

  /**
   * Runs on the scope's own dispatcher and returns as soon as the task is submitted.
   * waitForThreadSuspend therefore starts while the cell may still be queued or running.
   */
  private fun executeCell() {
    launch {
      JupyterExecutionQueueManager.getInstance(debugProcess.session.project).submitTask(
        JupyterExecutionTask(
          cellSource = debugProcess.cellCode,
          options = cellExecutionOptions,
          executionCustomizer = JupyterRemoteDebuggerAdapterExecuteCellClosure1x1(this@JupyterRemoteDebuggerAdapter),
          messageListeners = listOf(JupyterRemoteDebuggerAdapterExecuteCellClosure1x2(this@JupyterRemoteDebuggerAdapter)),
          backingVirtualFile = debugProcess.cell.getJupyterBackedVirtualFileOrThrow(),
          project = debugProcess.session.project,
        )
      )
    }
  }

  /**
   * The reply to the threads request is handled as a stop event, so this call stands for the first
   * suspension of the running cell.
   */
  private suspend fun waitForThreadSuspend() {
    val response = notebookSession.threads(seq)
    handleStopEvent(response)
  }

  fun resume(threadId: Int) {
    launch(Dispatchers.IO) {
      val response = notebookSession.continueAndWaitForStop(seq, threadId)
      handleStopEvent(response)
    }
  }

  fun stepOver(threadId: Int) {
    launch(Dispatchers.IO) {
      val response = notebookSession.next(seq, threadId)
      handleStopEvent(response)
    }
  }

  /**
   * Steps into the first target the kernel offers for the frame. When there are no targets,
   * targetId is null and the step-in is sent without one.
   */
  fun stepInto(threadId: Int, frameId: Int) {
    launch(Dispatchers.IO) {
      val stepInTargetsResponse = notebookSession.stepInTargets(seq, frameId)
      val stepInTargets = jackson.convertValue(stepInTargetsResponse.messageContent, StepInTargetsResponseImpl::class.java).body.targets
      val targetId = stepInTargets.firstOrNull()?.id

      val response = notebookSession.stepIn(seq, threadId, targetId)
      handleStopEvent(response)
    }
  }

  internal suspend fun handleStopEvent(stopEvent: JupyterMessage) {
    val stoppedThread = jackson.convertValue(stopEvent.messageContent, ThreadEventImpl::class.java)
    val threadId = stoppedThread.body.threadId
    val threadsResponse = notebookSession.threadsAlive(seq)
    val threadsBody = jackson.convertValue(threadsResponse.messageContent, ThreadResponseImpl::class.java)
    val threadName = threadsBody.body.threads.find { it.id == threadId }?.name
    val stackTraceResponse = notebookSession.stackTrace(seq, threadId)
    val stackTraceBody = jackson.convertValue(stackTraceResponse.messageContent, StackTraceResponseImpl::class.java)
    val stackFrames = stackTraceBody.body
      .stackFrames
      .map { frame ->
        PyStackFrameInfo(
          threadId.toString(),
          frame.id.toString(),
          frame.name,
          PyLocalPositionConverter().convertPythonToFrame(
            debugProcess.cellVirtualFile!!.path,
            debugProcess.cellPosition!!.start.line + frame.line)
        )
      }

    // A stop with no frames ends the debug session instead of reporting a suspension.
    val pyFrames = stackFrames.ifEmpty { return debugProcess.session.stop() }

    // The reason string is upper-cased and matched to a StopReason constant, so "breakpoint"
    // becomes BREAKPOINT. Its ordinal is the value passed on, and a reason with no matching
    // constant throws IllegalArgumentException.
    debugProcess.threadSuspended(
      PyThreadInfo(
        threadId.toString(),
        threadName,
        pyFrames,
        StopReason.valueOf(stoppedThread.body.reason.uppercase()).ordinal,
        "",
      ),
      true,
    )
  }

  /**
   * The scope is cancelled once the disconnect coroutine completes, whether it succeeded or
   * failed, so any request still running is stopped after the disconnect.
   */
  fun handleStop() {
    launch(Dispatchers.IO) {
      JupyterRemoteDebugLog.LOG.debug("Disconnecting from remote debug session...")
      notebookSession.disconnect(seq)
      JupyterRemoteDebugLog.LOG.debug("Successfully disconnected from remote debug session.")
    }.invokeOnCompletion { cancel() }
  }

  /**
   * Blocks the caller for one threads request, then for one stack-trace request per thread, run
   * one after another. Every thread is reported with stop reason 0.
   */
  fun getThreads(): Collection<PyThreadInfo> {
    val threadsResponse = runBlocking(Dispatchers.IO, JupyterRemoteDebuggerAdapterGetThreadsResponseClosure(this@JupyterRemoteDebuggerAdapter))
    val stoppedThreadData = ArrayList<Pair<Int, String>>()
    jackson.convertValue(threadsResponse.messageContent, ThreadResponseImpl::class.java).body.threads
      .forEach { stoppedThreadData.add(Pair(it.id, it.name)) }
    val stackFrames = stoppedThreadData.map {
      runBlocking(Dispatchers.IO, JupyterRemoteDebuggerAdapterGetThreadsStackTraceResponseClosure2x1(this@JupyterRemoteDebuggerAdapter, it.first))
        .messageContent.let {
          jackson.convertValue(it, StackTraceResponseImpl::class.java).body.stackFrames
        }
    }
    // stackFrames is built in the same order as stoppedThreadData, so index pairs each frame list
    // with its thread's id and name.
    return stackFrames.mapIndexed { index: Int, frames: List<StackFrame> ->
      PyThreadInfo(
        stoppedThreadData[index].first.toString(),
        stoppedThreadData[index].second,
        frames.map {
          PyStackFrameInfo(
            stoppedThreadData[index].first.toString(),
            it.id.toString(),
            it.name,
            PyLocalPositionConverter().convertPythonToFrame(
              debugProcess.cellVirtualFile!!.path,
              debugProcess.cellPosition!!.start.line + it.line)
          )
        },
        0,
        ""
      )
    }
  }

  /**
   * Blocks until the scopes arrive. Each scope becomes a top-level group node named after it,
   * whose children are loaded later through the scope object.
   */
  fun loadFrame(frameId: Int): XValueChildrenList {
    val scopes = runBlocking {
      getScopes(frameId)
    }
    val list = XValueChildrenList()
    for (scope in scopes) {
      val groupNode = JupyterRemoteDebuggerAdapterLoadFrameGroupNodeClosure(scope, this@JupyterRemoteDebuggerAdapter, scope.name)
      list.addTopGroup(groupNode)
    }
    return list
  }

  private suspend fun getScopes(frameId: Int): List<Scope> {
    val scopesResponse = notebookSession.scopes(seq, frameId)
    return jackson.convertValue(scopesResponse.messageContent, ScopesResponseImpl::class.java).body.scopes
  }

  /**
   * Returns null for values not created by this adapter. Each child keeps the parent's
   * variablesReference, which setVariable later uses to address the container.
   */
  fun loadVariable(value: PyDebugValue): XValueChildrenList? {
    if (value !is JupyterRemotePyDebugValue) return null
    val variables = runBlocking { getVariables(value.variableReference) }
    val list = XValueChildrenList()
    for (item in variables) {
      list.add(JupyterRemotePyDebugValue(item, value.variableReference, debugProcess))
    }
    return list
  }

  internal suspend fun getVariables(variablesReference: Int): List<Variable> {
    val variablesResponse = notebookSession.variables(seq, variablesReference)
    return jackson.convertValue(variablesResponse.messageContent, VariablesResponseImpl::class.java).body.variables
  }

  fun evaluate(expression: String, frameId: Int): PyDebugValue {
    val response = runBlocking(Dispatchers.IO) {
      notebookSession.evaluate(seq, frameId, expression)
    }
    val evaluateResponse = jackson.convertValue(response.messageContent, EvaluateResponseImpl::class.java)
    // Surrounding single quotes are stripped, so "'abc'" becomes "abc". An empty result, including
    // "''", is shown as "None".
    val result = evaluateResponse.body.result.trim('\'').ifEmpty { "None" }
    return PyDebugValue(
      /* name = */ "",
      /* type = */ evaluateResponse.body.type,
      /* qualifiedType = */ null,
      /* value = */ result,
      /* container = */ evaluateResponse.body.variablesReference > 0,
      /* isReturnedVal = */ null,
      /* isIPythonHidden = */ false,
      /* isErrorOnEval = */ false,
      /* isTruncated = */ false,
      /* parent = */ null,
      /* frameAccessor = */ debugProcess,
    )
  }

  /**
   * Runs in the background without reporting success or failure. The variable is addressed by its
   * parent container's reference and its own name.
   */
  fun setVariable(variable: JupyterRemotePyDebugValue, expression: String) {
    launch(Dispatchers.IO) {
      notebookSession.setVariable(seq, variable.parentReference, variable.name, expression)
    }
  }

}
