/*
 * Lets notebook actions open a console attached to the notebook's Jupyter kernel. Subclasses call
 * canCreateConsole to decide if a console is allowed, using the server config that
 * getCurrentServerConfig resolves. executeWithServerCheck runs the connection check in the
 * background, then runs the given code on the EDT, or shows an error dialog if the check fails.
 * openConsole and getOrCreateConsoleView go through the shared JupyterConsoleService and reuse a
 * notebook's existing console view when there is one.
 */
package com.intellij.jupyter.py.jupyterConsole.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchIO
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleService
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleView
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class JupyterBaseConsoleAction : AnAction(), DumbAware {

  /**
   * Update checks run on a background thread, so reading the registry and the runtime session here
   * does not block the UI.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /**
  The console can be attached to the notebook kernel only when the registry flag is enabled and the notebook uses either
  [JupyterConfiguredServerConfig] or [JupyterManagedServerConfig] with a Python kernel.
  */
  protected fun canCreateConsole(e: AnActionEvent): Boolean {
    val attachedConsoleAction = Registry.`is`("jupyter.console.attached.to.kernel.action")
    val project = e.project
    val virtualFile = e.getData(CommonDataKeys.VIRTUAL_FILE)
    val serverConfig = getCurrentServerConfig(e)
    // The when must cover every case, so JupyterServerConfig has only these two kinds. A managed
    // server needs a live session whose kernel language is exactly "python"; with no session the
    // chain gives null and the result is false.
    return project != null && virtualFile != null && attachedConsoleAction && serverConfig != null
           && when (serverConfig) {
      is JupyterManagedServerConfig ->
        JupyterRuntimeService.getInstance(project).getSession(virtualFile)?.kernelSpec?.language == "python"
      is JupyterConfiguredServerConfig -> true
    }
  }

  protected fun getCurrentServerConfig(e: AnActionEvent): JupyterServerConfig? {
    val project = e.project ?: return null
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return null
    // If the file has no server config of its own, the manager's default config is returned
    // instead.
    return JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(file, project)
  }

  protected fun executeWithServerCheck(rawConfig: JupyterConfiguredServerConfig, project: Project, executable: () -> Unit) {
    // The connection check suspends, so it runs in a coroutine and never blocks the calling
    // thread.
    launchIO {
      try {
        checkIsAvailable(rawConfig)
        withContext(Dispatchers.EDT) { executable() }
      } catch (exc: Throwable) {
        withContext(Dispatchers.EDT) {
          JupyterNotification.showExceptionDialog(project, exc, false)
        }
      }
    }
  }

  private suspend fun checkIsAvailable(rawConfig: JupyterConfiguredServerConfig) {
    val serverParameters = rawConfig.toConnectionParameters()
    val server = JupyterServers.getInstance().getServer(serverParameters)
    // Only Success lets the caller go on. Failed rethrows the connection's own exception, and
    // NotStarted throws a generic one.
    when (val status = server.client.connect()) {
      is JupyterConnectionStatus.Failed -> throw status.exception
      JupyterConnectionStatus.NotStarted -> throw Exception("Jupyter is not started")
      is JupyterConnectionStatus.Success -> {}
    }
  }

  protected fun openConsole(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {
    // Each notebook file has at most one console view here: an existing view is shown and focused,
    // and a new one is created only if none exists.
    val consoleView = service.getConsoleView(notebookVirtualFile)
    if (consoleView == null) {
      service.showConsoleViewContent(project, notebookVirtualFile)
    }
    else {
      service.showAndFocusConsoleView(project, consoleView)
    }
  }

  protected fun getOrCreateConsoleView(project: Project, notebookFile: BackedNotebookVirtualFile): JupyterConsoleView {
    val consoleView = service.getConsoleView(notebookFile)
    return if (consoleView == null) {
      service.showConsoleViewContent(project, notebookFile)
      // The !! relies on showConsoleViewContent registering the new view before it returns; if it
      // does not, this throws a NullPointerException.
      service.getConsoleView(notebookFile)!!
    }
    else {
      service.showToolwindowIfInactive(project)
      service.requestFocus(consoleView)
      consoleView
    }
  }

  /**
   * The application-level service is looked up once, when the action is created, and shared by all
   * methods.
   */
  protected val service: JupyterConsoleService = service<JupyterConsoleService>()
}
