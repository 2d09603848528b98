/*
 * Starts a managed Jupyter server for a notebook file: it finds the project module that suits the
 * file, requires that module to have a Python SDK, builds the managed server configuration from
 * the module and file, and hands it with the user settings to JupyterManagedServerService.
 */
package com.intellij.jupyter.py.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterIgnoreNotificationException
import com.intellij.jupyter.core.jupyter.connections.execution.core.ManagedJupyterServerRunner
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerConfigurationProvider
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.py.connections.managed.server.JupyterManagedServerService
import com.intellij.jupyter.py.helper.JupyterPyProjectModulesUtils
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.sdk.PySdkPopupFactory
import com.jetbrains.python.sdk.getPythonSdk

class PyManagedJupyterServerRunner : ManagedJupyterServerRunner {
  override fun startServer(project: Project, virtualFile: VirtualFile, kernelName: String?, settings: JupyterManagedServerConfig): JupyterServerExecution {
    // Having no suitable module is a hard error thrown by error(), unlike the missing SDK case
    // below, which ends without a reported failure.
    val module = JupyterPyProjectModulesUtils.getSuitableModule(project, virtualFile) ?: error("Cannot find module for the server")
    val sdk = module.getPythonSdk()
    if (sdk == null) {
      // Ask the user to configure an interpreter; the missing-SDK failure itself is not reported
      launchEdt {
        PySdkPopupFactory.createAndShow(module)
      }
      // The throw is unconditional, so this start attempt ends here whatever the user does in the
      // popup; starting the server needs a later call once an interpreter is set.
      throw JupyterIgnoreNotificationException()
    }
    val serverConfiguration = JupyterManagedServerConfigurationProvider.getJupyterManagedServerConfiguration(module, virtualFile)
    return JupyterManagedServerService.getInstance().startManagedServer(serverConfiguration, settings)
  }
}
