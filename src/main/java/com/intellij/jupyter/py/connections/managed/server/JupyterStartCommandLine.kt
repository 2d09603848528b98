/*
 * Builds the command line and the target environment that start a managed Jupyter server. The
 * interpreter is the module's, else the project's. The parameters are `-m`, the app and
 * `--no-browser`, followed by the config's argv split into arguments. The environment gets the
 * token and the config's variables, and the working directory is the module's first content root,
 * else the project's base path.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterNoSdkInstalledException
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.python.sdk.pythonSdk

/**
 * The Jupyter server reads this variable as its token, so the config's password becomes the login
 * token.
 */
private const val JUPYTER_TOKEN_VARIABLE = "JUPYTER_TOKEN"

/**
 * The command line that starts [jupyterApp] ("notebook" or "jupyterlab") with the module's interpreter in the module's folder:
 * `python -m <app> --no-browser`, the config's arguments and environment, and its password as the server's token.
 */
internal fun createJupyterStartCommandLine(
  jupyterApp: String,
  targetEnvironmentRequest: TargetEnvironmentRequest,
  progressIndicator: ProgressIndicator,
  managedServerConfiguration: JupyterRuntimeManagedServerInfo,
  settings: JupyterManagedServerConfig,
  project: Project,
): Pair<TargetEnvironment, TargetedCommandLine> {
  val module = managedServerConfiguration.module
  // With no interpreter for the module or the project, JupyterNoSdkInstalledException is thrown;
  // it is also thrown for an interpreter without a home path.
  val sdk = module.pythonSdk ?: project.pythonSdk ?: throw JupyterNoSdkInstalledException()
  val commandLine = TargetedCommandLineBuilder(targetEnvironmentRequest).apply {
    setExePath(sdk.homePath ?: throw JupyterNoSdkInstalledException())
    addParameters("-m", jupyterApp, "--no-browser")
    // argv is split by ParametersListUtil, so quoted parts stay one argument: `--port 9000
    // "--notebook-dir=a b"` gives three arguments.
    addParameters(ParametersListUtil.parse(settings.argv))
    // An empty password sets no token variable.
    if (settings.password.isNotEmpty()) addEnvironmentVariable(JUPYTER_TOKEN_VARIABLE, settings.password)
    // The config's own variables are added after the token variable.
    settings.environmentVariables.forEach { (name, value) -> addEnvironmentVariable(name, value) }
    (ModuleRootManager.getInstance(module).contentRoots.firstOrNull()?.path ?: project.basePath)?.let { setWorkingDirectory(it) }
  }.build()
  // Prepares the target environment with the progress indicator and pairs it with the built
  // command line.
  return targetEnvironmentRequest.prepareEnvironment(progressIndicator) to commandLine
}
