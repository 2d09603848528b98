/*
 * Checks that a server added to the application-wide Jupyter connection settings before a project
 * opens gives that project a module named after the server's host and port. That module owns the
 * server's remote files and uses the project SDK. Removing the config takes the module away again:
 * removal runs on the EDT, and the test waits for background tasks before it looks for the module.
 */
package com.intellij.jupyter.py.connections.modules

import com.intellij.idea.Launcher
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.jupyter.py.TestProjects
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.roots.ProjectRootManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class JupyterRemoteEphemeralProjectsActivityTest {
  @Test
  fun `each configured server gets a module of its files until it is removed`() {
    val settings = JupyterConnectionSettingsManager.getInstance()
    val config = JupyterConfiguredServerConfig.new("http://localhost:7/")
    settings.addOrUpdateConfig(config)
    TestProjects.withProject { project, _ ->
      val module = ModuleManager.getInstance(project).findModuleByName("jupyter-remote-localhost:7")!!
      // The remote path names host localhost:7, the same host and port that appear in the module
      // name.
      val remoteFile = JupyterRemoteFileSystem.getInstance().findFile(com.intellij.notebooks.core.remote.JupyterRemotePath("localhost:7", "data/a.ipynb"))
      assertEquals(module, ProjectFileIndex.getInstance(project).getModuleForFile(remoteFile))
      assertEquals(ProjectRootManager.getInstance(project).projectSdk, module.sdk)
      Launcher.onEdt { settings.removeConfig(config.id) }
      Launcher.waitForBackgroundTasks()
      assertNull(ModuleManager.getInstance(project).findModuleByName("jupyter-remote-localhost:7"))
    }
  }
}
