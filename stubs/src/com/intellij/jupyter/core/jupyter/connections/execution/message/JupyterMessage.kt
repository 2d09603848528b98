// Stand-in for the Jupyter core plug-in's kernel messages: the Jupyter messaging protocol's JSON, by channel.
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import java.time.Instant
import java.util.UUID

enum class JupyterMessageChannel(val id: String) { SHELL("shell"), IOPUB("iopub"), CONTROL("control"), STDIN("stdin"), ANY("") }

enum class JupyterExecutionState { STARTING, IDLE, BUSY, UNKNOWN }

class JupyterMessage(val json: ObjectNode) {
  val messageContent: ObjectNode get() = json["content"] as ObjectNode
  val msgId: String get() = json["header"]["msg_id"].asText()
  val msgType: String get() = json["header"]["msg_type"].asText()
  val parentMsgId: String? get() = json["parent_header"]?.get("msg_id")?.asText()
  val channel: JupyterMessageChannel get() = JupyterMessageChannel.entries.find { it.id == json["channel"]?.asText() } ?: JupyterMessageChannel.ANY

  override fun toString(): String = json.toString()

  companion object {
    /** A request of [msgType] with [content] on [channel], for the session [sessionId]. */
    fun request(msgType: String, content: ObjectNode, sessionId: String, channel: JupyterMessageChannel): JupyterMessage {
      val factory = JsonNodeFactory.instance
      val json = factory.objectNode()
      json.putObject("header").put("msg_id", UUID.randomUUID().toString()).put("username", "ide").put("session", sessionId)
        .put("msg_type", msgType).put("version", "5.3").put("date", Instant.now().toString())
      json.putObject("parent_header")
      json.putObject("metadata")
      json.set<ObjectNode>("content", content)
      json.put("channel", channel.id)
      json.putArray("buffers")
      return JupyterMessage(json)
    }
  }
}
