/*
 * A project service that opens a tab for a managed server's process in the tool window with
 * TOOL_WINDOW_ID. A console attached to the process handler is wrapped in content named after the
 * server, and that content is selected.
 */
package com.intellij.jupyter.py.connections.managed.toolwindow

import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory

/**
 * Shows the output of each managed server in a tab of the Jupyter server tool window.
 */
@Service(Service.Level.PROJECT)
class JupyterServerToolWindowService(private val project: Project) {
  fun setupTabInToolbar(processHandler: JupyterManagedServerProcessHandler, serverInfo: JupyterRuntimeManagedServerInfo) {
    // Without that tool window, nothing is shown and no console is created.
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID) ?: return
    val console = TextConsoleBuilderFactory.getInstance().createBuilder(project).console
    console.attachToProcess(processHandler)
    val content = ContentFactory.getInstance().createContent(console.component, serverInfo.displayName, false)
    // The console is disposed together with its tab.
    Disposer.register(content, console)
    toolWindow.contentManager.addContent(content)
    // Selecting the tab brings the new server's output to the front.
    toolWindow.contentManager.setSelectedContent(content)
  }

  companion object {
    /**
     * This must match the id the tool window is registered under, or getToolWindow returns null
     * and no tab is made.
     */
    const val TOOL_WINDOW_ID = "Jupyter Server"
  }
}
