package com.intellij.jupyter.py.connections.execution

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.sdk.pythonSdk

/**
 * The project's interpreter comes first, then modules in order. distinct keeps the first
 * occurrence, so a module sharing the project's interpreter adds nothing.
 */
object JupyterPythonRemoteSdkFilter {
  /** The Python interpreters of the project and its modules, each once. */
  fun listSupportedSdks(project: Project): List<Sdk> =
    (listOfNotNull(project.pythonSdk) + ModuleManager.getInstance(project).modules.mapNotNull { it.pythonSdk }).distinct()
}
