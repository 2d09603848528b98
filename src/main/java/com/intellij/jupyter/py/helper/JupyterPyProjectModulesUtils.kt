package com.intellij.jupyter.py.helper

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.sdk.pythonSdk

object JupyterPyProjectModulesUtils {
  /**
   * The module of [virtualFile]; for a file outside the modules, the first module with a Python interpreter, else the first one.
   */
  fun getSuitableModule(project: Project, virtualFile: VirtualFile): Module? {
    // The module that holds the file always wins.
    ModuleUtil.findModuleForFile(virtualFile, project)?.let { return it }
    val modules = ModuleManager.getInstance(project).modules
    // This is null only when the project has no modules.
    return modules.firstOrNull { it.pythonSdk != null } ?: modules.firstOrNull()
  }
}
