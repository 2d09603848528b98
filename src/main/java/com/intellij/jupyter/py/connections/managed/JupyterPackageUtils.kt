/*
 * Decides which Jupyter front end an interpreter can launch, and installs the notebook package
 * when needed. detectStartApp reads the installed package list of the SDK's package manager,
 * prefers jupyterlab, and otherwise checks the notebook version against Python and setuptools
 * rules. installPackage shows a start notification, installs notebook with background progress,
 * and sends the outcome and elapsed time to two usage collectors. It then either notifies
 * completion or logs and throws. Package presence is checked by exact name through hasPackage.
 */
package com.intellij.jupyter.py.connections.managed

import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.fus.JupyterInstallSource
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterManagedPackageInstallException
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.py.connections.exceptions.Notebook6PackageException
import com.intellij.jupyter.py.stat.JupyterPyFeaturesCollector
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.Version
import com.jetbrains.python.packaging.PyPackageInstallUtils
import com.jetbrains.python.packaging.management.PythonPackageManager
import com.jetbrains.python.psi.LanguageLevel
import com.jetbrains.python.statistics.version

object JupyterPackageUtils {
  /**
   * These values are returned by detectStartApp to name the app to start, and are kept apart from
   * the package names even where the text is the same.
   */
  private const val NOTEBOOK_START = "notebook"
  private const val JUPYTER_LAB_START = "jupyterlab"

  @NlsSafe
  const val NOTEBOOK_PACKAGE = "notebook"
  const val SETUP_TOOLS_PACKAGE = "setuptools"
  private const val JUPYTER_LAB_PACKAGE = "jupyterlab"

  /**
   * Detects which jupyter to start
   * @return "jupyterlab" or "notebook", or null if neither can be started
   */
  suspend fun detectStartApp(project: Project, sdk: Sdk): String? {
    val packageManager = PythonPackageManager.forSdk(project, sdk)
    // Packages are reloaded only when nothing is listed yet, and a failed reload is rethrown by
    // getOrThrow.
    if (packageManager.installedPackages.isEmpty()) packageManager.reloadPackages().getOrThrow()
    if (hasPackage(packageManager, JUPYTER_LAB_PACKAGE)) {
      return JUPYTER_LAB_START
    }
    else {
      // With no notebook package, neither front end is available, so the result is null.
      val notebookPackageRawVersion = packageManager.installedPackages.find { it.name == NOTEBOOK_PACKAGE }?.version ?: return null
      val version: Version? = Version.parseVersion(notebookPackageRawVersion)
      if (version != null && version.isOrGreaterThan(7)) {
        return NOTEBOOK_START
      }
      else if (version != null && version.lessThan(7)) {
        val pythonVersion: LanguageLevel = sdk.version
        val hasSetuptools = hasPackage(packageManager, SETUP_TOOLS_PACKAGE)
        val isPython311OrNewer = pythonVersion.isAtLeast(LanguageLevel.PYTHON311)
        if (!hasSetuptools && isPython311OrNewer) {
          throw Notebook6PackageException(project, sdk, pythonVersion.toPythonVersion(), version.toCompactString())
        }
        else {
          return NOTEBOOK_START
        }
      }
      else {
        // This branch is reached when the notebook version string does not parse.
        return null
      }
    }
  }

  /**
   * Installs the notebook package
   */
  suspend fun installPackage(project: Project, sdk: Sdk): String {
    notifyThatNotebooksIsDownloading(project)
    val packageToInstall = NOTEBOOK_PACKAGE

    val startInstall = System.currentTimeMillis()
    // Elapsed milliseconds since startInstall are reported in both outcomes.
    PyPackageInstallUtils.installPackage(project, sdk, packageToInstall, withBackgroundProgress = true)
      .onSuccess {
        JupyterFeaturesCollector.jupyterPackageInstallResult(JupyterInstallSource.RUN_DIALOG, true)
        JupyterPyFeaturesCollector.packageInstallResult(true, sdk, System.currentTimeMillis() - startInstall)
        notifyThatJupyterPackageDownloadIsFinished(project)
      }.onFailure {
        JupyterFeaturesCollector.jupyterPackageInstallResult(JupyterInstallSource.RUN_DIALOG, false)
        JupyterPyFeaturesCollector.packageInstallResult(false, sdk, System.currentTimeMillis() - startInstall)
        // The exception is logged and then thrown out of installPackage, so the finished
        // notification is skipped and the return below runs only on success.
        throw JupyterManagedPackageInstallException(packageToInstall, sdk, it).also { thisLogger().error(it) }
      }
    return packageToInstall
  }

  /**
   * The same message goes to both the Jupyter group and the event log group, while the finished
   * notice goes only to the Jupyter group.
   */
  private fun notifyThatNotebooksIsDownloading(project: Project) {
    JupyterPyBundle.message("jupyter.server.download.package.started", NOTEBOOK_PACKAGE)
      .let {
        JupyterNotification.JUPYTER_NOTIFICATION_GROUP.createNotification(it, NotificationType.INFORMATION).notify(project)
        JupyterNotification.EVENT_LOG_NOTIFICATION_GROUP.createNotification(it, NotificationType.INFORMATION).notify(project)
      }
  }

  private fun notifyThatJupyterPackageDownloadIsFinished(project: Project) {
    JupyterPyBundle.message("jupyter.server.download.package.finished", NOTEBOOK_PACKAGE)
      .let { JupyterNotification.JUPYTER_NOTIFICATION_GROUP.createNotification(it, NotificationType.INFORMATION).notify(project) }
  }

  private fun hasPackage(packageManager: PythonPackageManager, packageName: String): Boolean = packageManager.installedPackages.any { it.name == packageName }
}
