// Stand-in for IntelliJ Platform's tool windows: by id, those of plugin.xml filled by their factory when first asked for.
package com.intellij.openapi.wm

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import java.util.concurrent.ConcurrentHashMap

class ToolWindow internal constructor(val id: String) {
  val contentManager = ContentManager()

  @Volatile
  var isVisible: Boolean = false
    private set

  fun show(runnable: Runnable? = null) {
    isVisible = true
    runnable?.run()
  }

  fun activate(runnable: Runnable?) = show(runnable)
}

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

@Service(Service.Level.PROJECT)
class ToolWindowManager(private val project: Project) {
  private val toolWindows = ConcurrentHashMap<String, ToolWindow>()

  /**
   * Any id gives a tool window here, an empty one when plugin.xml declares none; the platform
   * gives null for ids that were never registered.
   */
  fun getToolWindow(id: String): ToolWindow? {
    toolWindows[id]?.let { return it }
    val toolWindow = ToolWindow(id)
    toolWindows.putIfAbsent(id, toolWindow)?.let { return it }
    PluginXml.extensions("com.intellij.toolWindow").find { it["id"] == id }?.get("factoryClass")?.let {
      (project.instantiate(Class.forName(it)) as ToolWindowFactory).createToolWindowContent(project, toolWindow)
    }
    return toolWindow
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
  }
}
