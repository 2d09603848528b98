// Stand-in for IntelliJ Platform's notifications: printed as they are notified.
package com.intellij.notification

import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val content: String, val type: NotificationType) {
  /**
   * Only printed here; the platform shows the notification in the IDE.
   */
  fun notify(project: Project?) = println("[notification] $type: $content")
}

class NotificationGroup(val displayId: String) {
  fun createNotification(content: String, type: NotificationType): Notification = Notification(displayId, content, type)
}
