// Stand-in for the Jupyter core plug-in's execution of a managed server: its state and its connection once started.
package com.intellij.jupyter.core.jupyter.server.common

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.util.messages.Topic
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

fun interface JupyterServerStateListener {
  fun stateChanged(newState: JupyterServerState)
}

interface JupyterServerExecution {
  val connectionDeferred: Deferred<JupyterConnectionParameters>
  val state: JupyterServerState
  fun addStateListener(listener: JupyterServerStateListener)
  fun stopOrDetach(decision: ProcessCloseConfirmation): Job

  interface Listener {
    fun managedServerStarted(execution: JupyterServerExecution, params: JupyterConnectionParameters) {}
    fun managedServerStopped(execution: JupyterServerExecution) {}

    companion object {
      @JvmField
      val TOPIC: Topic<Listener> = Topic("Jupyter managed servers", Listener::class.java)
    }
  }
}
