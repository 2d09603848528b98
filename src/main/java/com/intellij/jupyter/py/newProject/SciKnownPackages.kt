/*
 * Names the scientific Python packages that a new project can preinstall, and starts installing
 * them in the coroutine scope of an application service, so install returns before the packages
 * are in place.
 */
package com.intellij.jupyter.py.newProject

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.newProjectWizard.installPackages

import java.util.Locale

import kotlinx.coroutines.launch

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
enum class SciKnownPackages {
  PANDAS,
  JUPYTER,
  POLARS,
  MATPLOTLIB;

  /**
   * Lowercases the constant name with Locale.ROOT so the result does not depend on the system
   * locale; for example, MATPLOTLIB gives "matplotlib".
   */
  val packageName: String = this.name.lowercase(Locale.ROOT)

  companion object {
    fun install(project: Project, sdk: Sdk, vararg packages: SciKnownPackages) {
      install(project, sdk, packages.asIterable())
    }

    fun install(project: Project, sdk: Sdk, packages: Iterable<SciKnownPackages>) {
      val app = ApplicationManager.getApplication()
      val installerService = app.service<SciPackagesInstallerService>()
      installerService.scope.launch {
        installPackages(project, sdk, *packages.map { it.packageName }.toTypedArray())
      }
    }
  }
}
