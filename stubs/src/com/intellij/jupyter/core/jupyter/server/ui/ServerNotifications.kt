// Stand-in for the Jupyter core plug-in's notifications of managed servers.
package com.intellij.jupyter.core.jupyter.server.ui

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project

/**
 * Shows a notification and records it in the IDE's notification list. This stub only prints it.
 */
private val group = NotificationGroup("Jupyter Server")

fun Project.notifyJupyterServerStarted(params: JupyterConnectionParameters) =
  group.createNotification("Jupyter server started at ${params.uri}", NotificationType.INFORMATION).notify(this)

fun Project.notifyJupyterServerTerminated(isDestroyed: Boolean) =
  group.createNotification(if (isDestroyed) "Jupyter server stopped" else "Jupyter server ended", NotificationType.INFORMATION).notify(this)
