// Stand-in for the Jupyter core plug-in's kernel client: the kernel's channels WebSocket, replies handed to the callbacks of their
// request by channel, and the kernel's execution state.
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import kotlinx.coroutines.CompletableDeferred
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.CopyOnWriteArrayList

open class JupyterExecutionCallbackAdapter {
  open val channel: JupyterMessageChannel get() = JupyterMessageChannel.ANY

  /** Unregisters this callback; set by the client. */
  var finalizeCallback: () -> Unit = {}

  open fun onDebugReply(message: JupyterMessage) {}
  open fun onIOPubReceived(message: JupyterMessage) {}
  open fun onReply(message: JupyterMessage) {}
}

/** What an execution printed and returned. */
class JupyterExecutionResult(val outputs: List<ObjectNode>, val reply: JupyterMessage) {
  val stdout: String get() = outputs.filter { it["output_type"].asText() == "stream" && it["name"].asText() == "stdout" }.joinToString("") { it["text"].asText() }
  val error: ObjectNode? get() = outputs.find { it["output_type"].asText() == "error" }
}

class JupyterKernelClient(server: JupyterServer, kernelId: String, private val sessionId: String) {
  @Volatile
  var executionState: JupyterExecutionState = JupyterExecutionState.UNKNOWN
    private set

  private val callbacks = CopyOnWriteArrayList<Pair<JupyterMessage, JupyterExecutionCallbackAdapter>>()
  private val webSocket: WebSocket

  init {
    val base = server.connectionParameters.uri
    val uri = URI(if (base.scheme == "https") "wss" else "ws", null, base.host, base.port, "${base.path.trimEnd('/')}/api/kernels/$kernelId/channels", "session_id=$sessionId", null)
    val builder = HttpClient.newHttpClient().newWebSocketBuilder()
    (server.connectionParameters.httpParams.authParams as? JupyterTokenAuthParams)?.token?.let { builder.header("Authorization", "token $it") }
    webSocket = builder.buildAsync(uri, Listener()).get()
  }

  private inner class Listener : WebSocket.Listener {
    private val text = StringBuilder()

    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
      text.append(data)
      if (last) {
        val message = JupyterMessage(jackson.readTree(text.toString()) as ObjectNode)
        text.setLength(0)
        dispatch(message)
      }
      webSocket.request(1)
      return null
    }
  }

  private fun dispatch(message: JupyterMessage) {
    if (message.msgType == "status") {
      executionState = JupyterExecutionState.entries.find { it.name == message.messageContent["execution_state"].asText().uppercase() } ?: JupyterExecutionState.UNKNOWN
    }
    for ((request, callback) in callbacks) {
      val channelMatches = callback.channel == JupyterMessageChannel.ANY || callback.channel == message.channel
      // a debug request hears the debugger's reply and events; another request, the messages of its own
      val matches = if (request.msgType == "debug_request") message.msgType == "debug_event" || message.msgType == "debug_reply" && message.parentMsgId == request.msgId
                    else message.parentMsgId == request.msgId
      if (!channelMatches || !matches) continue
      when {
        message.msgType == "debug_reply" -> callback.onDebugReply(message)
        message.channel == JupyterMessageChannel.IOPUB -> callback.onIOPubReceived(message)
        else -> callback.onReply(message)
      }
    }
  }

  fun sendMessage(message: JupyterMessage, callback: JupyterExecutionCallbackAdapter) {
    val entry = message to callback
    callback.finalizeCallback = { callbacks.remove(entry) }
    callbacks += entry
    synchronized(webSocket) { webSocket.sendText(message.json.toString(), true).get() }
  }

  private fun executeRequest(code: String, silent: Boolean): JupyterMessage {
    val content = JsonNodeFactory.instance.objectNode().put("code", code).put("silent", silent).put("store_history", !silent)
      .put("allow_stdin", false).put("stop_on_error", true)
    content.putObject("user_expressions")
    return JupyterMessage.request("execute_request", content, sessionId, JupyterMessageChannel.SHELL)
  }

  /** Sends [code] to run, its replies to [callback]. */
  fun execute(code: String, sessionId: String, callback: JupyterExecutionCallbackAdapter, messageListeners: List<(JupyterMessage) -> Unit>, silent: Boolean) =
    sendMessage(executeRequest(code, silent), callback)

  /** Runs [code] on the kernel, its messages to [listeners]; the result once the kernel is idle again. */
  suspend fun execute(code: String, silent: Boolean = false, listeners: List<(JupyterMessage) -> Unit> = emptyList()): JupyterExecutionResult {
    val outputs = CopyOnWriteArrayList<ObjectNode>()
    val done = CompletableDeferred<JupyterMessage>()
    var reply: JupyterMessage? = null
    sendMessage(executeRequest(code, silent), object : JupyterExecutionCallbackAdapter() {
      override fun onReply(message: JupyterMessage) {
        if (message.msgType == "execute_reply") reply = message
      }

      override fun onIOPubReceived(message: JupyterMessage) {
        listeners.forEach { it(message) }
        val output = message.messageContent.deepCopy()
        when (message.msgType) {
          "stream", "error", "display_data", "execute_result" -> outputs += output.put("output_type", message.msgType)
          "status" -> if (output["execution_state"].asText() == "idle") {
            finalizeCallback()
            done.complete(reply ?: message)
          }
        }
      }
    })
    return JupyterExecutionResult(outputs, done.await())
  }
}
