// Stand-in for the Jupyter core plug-in's notifications: errors shown in a dialog.
package com.intellij.jupyter.core.jupyter.notification

import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterIgnoreNotificationException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterResolvableException
import com.intellij.notification.NotificationGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

object JupyterNotification {
  @JvmField val JUPYTER_NOTIFICATION_GROUP = NotificationGroup("Jupyter")
  @JvmField val EVENT_LOG_NOTIFICATION_GROUP = NotificationGroup("Jupyter Event Log")

  /** Shows the error; one the user can resolve shows its resolve dialog. */
  @JvmStatic
  fun showExceptionDialog(project: Project?, t: Throwable, log: Boolean = true) =
    when (t) {
      is JupyterIgnoreNotificationException -> Unit
      is JupyterResolvableException -> t.resolve()
      else -> Messages.showErrorDialog(project, t.message ?: t.toString(), "Jupyter")
    }

  @JvmStatic
  fun displayAndLogError(project: Project?, t: Throwable) = JUPYTER_NOTIFICATION_GROUP.createNotification(t.message ?: t.toString(), com.intellij.notification.NotificationType.ERROR).notify(project)

  @JvmStatic
  fun showExceptionDialogAsync(project: Project?, t: Throwable) =
    ApplicationManager.getApplication().invokeLater { showExceptionDialog(project, t) }
}
