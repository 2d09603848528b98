package com.intellij.jupyter.py.newProject

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.newProject.PyNewProjectSettings

/**
 * The "Jupyter" new project: a Python project whose interpreter gets jupyter, pandas and matplotlib.
 */
class JupyterProjectGenerator : JupyterProjectGeneratorMixin<PyNewProjectSettings> {
  override fun generateProject(project: Project, baseDir: VirtualFile, settings: PyNewProjectSettings, module: Module) {
    // Installing the packages into the chosen interpreter is the only step taken here.
    JupyterProjectGeneratorMixin.installPackagesForJupyterProject(project, settings)
  }
}
