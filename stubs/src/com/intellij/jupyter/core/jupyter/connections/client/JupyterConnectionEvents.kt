// Stand-in for the Jupyter core plug-in's connection events: each check of a server's connection.
package com.intellij.jupyter.core.jupyter.connections.client

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

interface JupyterConnectionEvents {
  fun connectionStatusChanged(connectionParameters: JupyterConnectionParameters, newStatus: JupyterConnectionStatus)

  companion object {
    @JvmField
    val TOPIC: Topic<JupyterConnectionEvents> = Topic("Jupyter connections", JupyterConnectionEvents::class.java)

    @JvmStatic
    fun subscribeOnConnectionStatusChange(disposable: Disposable, listener: JupyterConnectionEvents) =
      ApplicationManager.getApplication().messageBus.connect(disposable).subscribe(TOPIC, listener)
  }
}
