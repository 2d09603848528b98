// Stand-in for the Python plug-in's package installation of a new project: each package with pip, failures notified.
package com.jetbrains.python.newProjectWizard

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.packaging.PyPackageInstallUtils

suspend fun installPackages(project: Project, sdk: Sdk, vararg packages: String) {
  for (name in packages) {
    val result = PyPackageInstallUtils.installPackage(project, sdk, name, withBackgroundProgress = true)
    val text = result.exceptionOrNull()?.message ?: "$name is installed"
    NotificationGroup("Python Packages").createNotification(text, if (result.isSuccess) NotificationType.INFORMATION else NotificationType.ERROR).notify(project)
  }
}
