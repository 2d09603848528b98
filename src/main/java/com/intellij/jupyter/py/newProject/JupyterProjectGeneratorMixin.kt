/*
 * Gives Jupyter project generators a shared logo and localized name, and a helper that installs
 * jupyter, pandas and matplotlib into the new project's interpreter.
 */
package com.intellij.jupyter.py.newProject

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.openapi.project.Project
import com.intellij.platform.DirectoryProjectGenerator
import com.jetbrains.python.newProject.PyNewProjectSettings

import javax.swing.Icon

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface JupyterProjectGeneratorMixin<T> : DirectoryProjectGenerator<T> {
  override fun getLogo(): Icon {
    return JupyterCoreIcons.JupyterProject
  }

  override fun getName(): String {
    return JupyterBundle.message("new.project.template.jupyter.name")
  }

  companion object {
    fun installPackagesForJupyterProject(project: Project, settings: PyNewProjectSettings) {
      // The settings must already hold an SDK, because a null one throws here before any install
      // starts.
      val sdk = settings.sdk!!
      SciKnownPackages.install(project, sdk, SciKnownPackages.JUPYTER, SciKnownPackages.PANDAS, SciKnownPackages.MATPLOTLIB)
    }
  }
}
