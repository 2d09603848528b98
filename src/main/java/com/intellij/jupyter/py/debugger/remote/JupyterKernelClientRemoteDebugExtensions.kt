/*
 * Wraps Debug Adapter Protocol requests to a Jupyter kernel as suspending calls on a notebook
 * session. Each public wrapper builds a request object and hands it to one of two senders.
 * sendRequestAndWaitForResponse resumes from onDebugReply, and sendRequestAndWaitForEvent resumes
 * from onIOPubReceived. An optional predicate lets a wrapper skip messages until the one it needs
 * arrives, such as a stopped event after continue or step. Both senders convert the request to
 * JSON with jackson, wrap it with the session id, register a callback on a chosen channel and log
 * every message they receive. dumpCell bypasses them and sends prebuilt content through a kernel
 * client on the control channel.
 */
package com.intellij.jupyter.py.debugger.remote

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterKernelClient
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel
import com.intellij.jupyter.core.jupyter.connections.http.obfuscated
import com.intellij.jupyter.py.debugger.remote.dap.AttachRequestArguments
import com.intellij.jupyter.py.debugger.remote.dap.AttachRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.ConfigurationDoneRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.ContinueArgumentsImpl
import com.intellij.jupyter.py.debugger.remote.dap.ContinueRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.DisconnectArgumentsImpl
import com.intellij.jupyter.py.debugger.remote.dap.DisconnectRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.EvaluateArgumentsImpl
import com.intellij.jupyter.py.debugger.remote.dap.EvaluateRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.InitializeRequest
import com.intellij.jupyter.py.debugger.remote.dap.NextArgumentsImpl
import com.intellij.jupyter.py.debugger.remote.dap.NextRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.Request
import com.intellij.jupyter.py.debugger.remote.dap.ScopesArgumentsImpl
import com.intellij.jupyter.py.debugger.remote.dap.ScopesRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.SetBreakpointsArgumentsImpl
import com.intellij.jupyter.py.debugger.remote.dap.SetBreakpointsRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.SetVariableArgumentsImpl
import com.intellij.jupyter.py.debugger.remote.dap.SetVariableRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.SourceBreakpointImpl
import com.intellij.jupyter.py.debugger.remote.dap.SourceImpl
import com.intellij.jupyter.py.debugger.remote.dap.StackTraceArgumentsImpl
import com.intellij.jupyter.py.debugger.remote.dap.StackTraceRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.StepInArgumentsImpl
import com.intellij.jupyter.py.debugger.remote.dap.StepInRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.StepInTargetsArgumentsImpl
import com.intellij.jupyter.py.debugger.remote.dap.StepInTargetsRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.ThreadRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.VariablesArgumentsImpl
import com.intellij.jupyter.py.debugger.remote.dap.VariablesRequestImpl
import com.intellij.openapi.diagnostic.debug
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

private const val eventFieldName = "event"
private const val stoppedEventValue = "stopped"

/**
 * True only when the content has an "event" field whose text is "stopped". The has check runs
 * first because get on a missing field yields null, and textValue would then fail. A non-text
 * event value gives null from textValue and so compares false.
 */
internal fun JupyterMessage.isStoppedEvent() =
  messageContent.has(eventFieldName) && messageContent.get(eventFieldName).textValue() == stoppedEventValue

/**
 * Initialize is answered by waiting for an IOPub event rather than for the debug reply.
 */
suspend fun JupyterNotebookSession.initializeRequest(seq: Int, clientID: String, clientName: String, adapterID: String) =
  sendRequestAndWaitForEvent(InitializeRequest(seq, clientID, clientName, adapterID), JupyterMessageChannel.IOPUB)

/**
 * The anonymous arguments object carries a null __restart and an empty connect map. The call
 * resumes on the first IOPub message for this callback.
 */
suspend fun JupyterNotebookSession.attach(seq: Int) =
  sendRequestAndWaitForEvent(AttachRequestImpl(seq, object : AttachRequestArguments {
    override val __restart: Nothing? = null

    val connect: Map<String, Any> = LinkedHashMap()
  }), JupyterMessageChannel.IOPUB)

/**
 * Unlike the session helpers, content is sent as given without jackson conversion, no predicate
 * filters replies, and nothing is logged. The first debug reply on CONTROL resumes the coroutine.
 */
suspend fun JupyterKernelClient.dumpCell(content: ObjectNode, sessionId: String) = suspendCancellableCoroutine<JupyterMessage> { continuation ->
  val message = JupyterDumpCellRequestMessageBuilder(content, sessionId).build()
  sendMessage(message, object : JupyterExecutionCallbackAdapter() {
    override val channel: JupyterMessageChannel
      get() = JupyterMessageChannel.CONTROL

    override fun onDebugReply(message: JupyterMessage) {
      // Runs the adapter's finalizeCallback before resuming, because a continuation may be resumed
      // only once.
      finalizeCallback.invoke()
      continuation.resume(message)
    }
  })
}

/**
 * Each line number becomes one SourceBreakpointImpl through the constructor reference, so lines
 * [3, 7] send two breakpoints. An empty collection sends an empty breakpoints list.
 */
suspend fun JupyterNotebookSession.setBreakpoints(seq: Int, path: String, breakpointLines: Collection<Int>) =
  sendRequestAndWaitForResponse(SetBreakpointsRequestImpl(
    seq,
    SetBreakpointsArgumentsImpl(
      SourceImpl(path = path),
      breakpoints = breakpointLines.map(::SourceBreakpointImpl),
      sourceModified = false
    )
  ), JupyterMessageChannel.CONTROL)

/**
 * The request carries null arguments and waits for the control-channel reply.
 */
suspend fun JupyterNotebookSession.configurationDone(seq: Int) =
  sendRequestAndWaitForResponse(ConfigurationDoneRequestImpl(seq, null), JupyterMessageChannel.CONTROL)

/**
 * Sends the same request as threadsAlive below but resumes on the first IOPub message from any
 * channel, while threadsAlive waits for the control reply.
 */
suspend fun JupyterNotebookSession.threads(seq: Int) =
  sendRequestAndWaitForEvent(ThreadRequestImpl(seq), JupyterMessageChannel.ANY)

suspend fun JupyterNotebookSession.threadsAlive(seq: Int) =
  sendRequestAndWaitForResponse(ThreadRequestImpl(seq), JupyterMessageChannel.CONTROL)

/**
 * Waits for the stack trace reply on CONTROL.
 */
suspend fun JupyterNotebookSession.stackTrace(seq: Int, threadId: Int) =
  sendRequestAndWaitForResponse(StackTraceRequestImpl(seq, StackTraceArgumentsImpl(threadId, 0, 0)), JupyterMessageChannel.CONTROL)

suspend fun JupyterNotebookSession.scopes(seq: Int, frameId: Int) =
  sendRequestAndWaitForResponse(ScopesRequestImpl(seq, ScopesArgumentsImpl(frameId)), JupyterMessageChannel.CONTROL)

suspend fun JupyterNotebookSession.variables(seq: Int, variablesReference: Int) =
  sendRequestAndWaitForResponse(VariablesRequestImpl(seq, VariablesArgumentsImpl(variablesReference)), JupyterMessageChannel.CONTROL)

/**
 * Passes terminateDebuggee = false and waits for an IOPub event rather than the reply.
 */
suspend fun JupyterNotebookSession.disconnect(seq: Int) =
  sendRequestAndWaitForEvent(DisconnectRequestImpl(seq, DisconnectArgumentsImpl(terminateDebuggee = false)), JupyterMessageChannel.IOPUB)

/**
 * Every message that is not a stopped event is logged and ignored. The call therefore stays
 * suspended until execution stops again or the coroutine is cancelled.
 */
suspend fun JupyterNotebookSession.continueAndWaitForStop(seq: Int, threadId: Int) =
  sendRequestAndWaitForEvent(ContinueRequestImpl(seq, ContinueArgumentsImpl(threadId)), JupyterMessageChannel.ANY) { it.isStoppedEvent() }

/**
 * Filters for a stopped event the same way as continueAndWaitForStop.
 */
suspend fun JupyterNotebookSession.next(seq: Int, threadId: Int) =
  sendRequestAndWaitForEvent(NextRequestImpl(seq, NextArgumentsImpl(threadId)), JupyterMessageChannel.ANY) { it.isStoppedEvent() }

/**
 * The evaluation runs in the given frame with the "repl" context.
 */
suspend fun JupyterNotebookSession.evaluate(seq: Int, frameId: Int, expression: String) =
  sendRequestAndWaitForResponse(EvaluateRequestImpl(seq, EvaluateArgumentsImpl(expression, frameId, "repl")), JupyterMessageChannel.CONTROL)

suspend fun JupyterNotebookSession.setVariable(seq: Int, variablesReference: Int, name: String, value: String) =
  sendRequestAndWaitForResponse(SetVariableRequestImpl(seq, SetVariableArgumentsImpl(variablesReference, name, value)), JupyterMessageChannel.CONTROL)

/**
 * Waits for a debug reply on any channel instead of only CONTROL.
 */
suspend fun JupyterNotebookSession.stepInTargets(seq: Int, frameId: Int) =
  sendRequestAndWaitForResponse(StepInTargetsRequestImpl(seq, StepInTargetsArgumentsImpl(frameId)), JupyterMessageChannel.ANY)

/**
 * A null targetId is passed through as is, and the call resumes only on a stopped event.
 */
suspend fun JupyterNotebookSession.stepIn(seq: Int, threadId: Int, targetId: Int?) =
  sendRequestAndWaitForEvent(StepInRequestImpl(seq, StepInArgumentsImpl(threadId, targetId = targetId)), JupyterMessageChannel.ANY) { it.isStoppedEvent() }

/**
 * The request is serialized to an ObjectNode by jackson and wrapped together with the session id.
 * A callback bound to responseChannel then waits for a matching debug reply.
 */
internal suspend fun JupyterNotebookSession.sendRequestAndWaitForResponse(request: Request, responseChannel: JupyterMessageChannel, predicate: ((JupyterMessage) -> Boolean)? = null) =
  suspendCancellableCoroutine<JupyterMessage> { continuation ->
    val content = jackson.convertValue(request, ObjectNode::class.java)
    val message = JupyterDebugRequestMessageBuilder(content, sessionId).build()
    // The lambda form builds the log text only when debug logging is on.
    JupyterRemoteDebugLog.LOG.debug { "Sending: $message" }
    val callback = object : JupyterExecutionCallbackAdapter() {
      override val channel: JupyterMessageChannel
        get() = responseChannel

      // Replies rejected by the predicate are still logged, and the callback stays registered for
      // the next one. A reply that passes runs finalizeCallback and then resumes the caller.
      override fun onDebugReply(message: JupyterMessage) {
        writeToDebugLog(message)
        if (predicate == null || predicate(message)) {
          finalizeCallback.invoke()
          continuation.resume(message)
        }
      }
    }
    // The callback is fully built before sending, so no early reply is missed by a half-built
    // handler.
    sendMessage(message, callback)
  }

/**
 * Mirrors sendRequestAndWaitForResponse, but it completes from IOPub messages on eventChannel
 * instead of from debug replies.
 */
internal suspend fun JupyterNotebookSession.sendRequestAndWaitForEvent(request: Request, eventChannel: JupyterMessageChannel, predicate: ((JupyterMessage) -> Boolean)? = null) =
  suspendCancellableCoroutine<JupyterMessage> { continuation ->
    val content = jackson.convertValue(request, ObjectNode::class.java)
    val message = JupyterDebugRequestMessageBuilder(content, sessionId).build()
    JupyterRemoteDebugLog.LOG.debug { "Sending: $message" }
    val callback = object : JupyterExecutionCallbackAdapter() {
      override val channel: JupyterMessageChannel
        get() = eventChannel

      // Rejected IOPub messages are logged and skipped, and only the first match resumes the
      // caller.
      override fun onIOPubReceived(message: JupyterMessage) {
        writeToDebugLog(message)
        if (predicate == null || predicate(message)) {
          finalizeCallback.invoke()
          continuation.resume(message)
        }
      }
    }
    sendMessage(message, callback)
  }

internal fun JupyterNotebookSession.writeToDebugLog(message: JupyterMessage) {
  if (JupyterRemoteDebugLog.LOG.isDebugEnabled) {
    val messageJson = jackson.writerWithDefaultPrettyPrinter().writeValueAsString(message.json)
    val obfuscatedUrl = jupyterServer.connectionParameters.uri.obfuscated
    JupyterRemoteDebugLog.LOG.debug {
      """Received:
        | 
        |$messageJson 
        |
        |from $obfuscatedUrl""".trimMargin()
    }
  }
}
