// Stand-in for the Python plug-in's target of an interpreter: the local machine.
package com.jetbrains.python.run

import com.intellij.execution.target.LocalTargetEnvironmentRequest
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk

class HelpersAwareTargetEnvironmentRequest(val targetEnvironmentRequest: TargetEnvironmentRequest)

object PythonInterpreterTargetEnvironmentFactory {
  /**
   * This always targets the local machine and ignores sdk and project, unlike the plug-in, which
   * follows the SDK's own target.
   */
  @JvmStatic
  fun findPythonTargetInterpreter(sdk: Sdk, project: Project): HelpersAwareTargetEnvironmentRequest =
    HelpersAwareTargetEnvironmentRequest(LocalTargetEnvironmentRequest())
}
