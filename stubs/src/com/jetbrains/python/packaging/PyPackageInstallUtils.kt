// Stand-in for the Python plug-in's package install utilities: pip installs into the SDK's interpreter.
package com.jetbrains.python.packaging

import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.python.packaging.management.PythonPackageManager
import kotlinx.coroutines.launch

object PyPackageInstallUtils {
  /**
   * A few mappings only; the plug-in looks modules up in a much larger list of known packages.
   */
  private val packagesOfModules = mapOf("yaml" to "pyyaml", "sklearn" to "scikit-learn", "cv2" to "opencv-python", "PIL" to "pillow", "bs4" to "beautifulsoup4")
  private val notifications = NotificationGroup("Python Packages")

  /** The package to install for the missing module [moduleName]: the one known to provide its top module, else the top module's name. */
  @JvmStatic
  fun offeredPackageForNotFoundModule(project: Project, sdk: Sdk, moduleName: String): String? {
    val topModule = moduleName.substringBefore('.').ifBlank { return null }
    return packagesOfModules[topModule] ?: topModule
  }

  suspend fun installPackage(project: Project, sdk: Sdk, packageName: String, withBackgroundProgress: Boolean = false): Result<Unit> =
    if (withBackgroundProgress) withBackgroundProgress(project, "Installing $packageName") { PythonPackageManager.forSdk(project, sdk).pipInstall(packageName) }
    else PythonPackageManager.forSdk(project, sdk).pipInstall(packageName)

  suspend fun upgradePackage(project: Project, sdk: Sdk, packageName: String, version: String?): Result<Unit> =
    PythonPackageManager.forSdk(project, sdk).pipInstall("--upgrade", if (version == null) packageName else "$packageName==$version")

  /** Installs [packageName] in the background and notifies how it went. */
  @JvmStatic
  fun invokeInstallPackage(project: Project, sdk: Sdk, packageName: String, point: RelativePoint) {
    NotebookDisposable.forProject(project).launch {
      installPackage(project, sdk, packageName, withBackgroundProgress = true)
        .onSuccess { notifications.createNotification("$packageName is installed", NotificationType.INFORMATION).notify(project) }
        .onFailure { notifications.createNotification(it.message ?: "$packageName is not installed", NotificationType.ERROR).notify(project) }
    }
  }
}
