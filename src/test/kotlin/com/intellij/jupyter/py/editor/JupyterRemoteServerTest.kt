package com.intellij.jupyter.py.editor

import com.intellij.idea.Launcher
import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.py.TestProjects
import com.intellij.jupyter.py.connections.execution.core.PyJupyterRemoteVariables
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

class JupyterRemoteServerTest {
  private val settings = JupyterConnectionSettingsManager.getInstance()

  @AfterEach
  fun restore() {
    settings.allConfigs.filterIsInstance<JupyterConfiguredServerConfig>().forEach { settings.removeConfig(it.id) }
    JupyterDSSettings.getInstance().uploadLibsToRemoteServer = true
  }

  private fun withRemoteNotebook(block: (com.intellij.openapi.project.Project, String) -> Unit) =
    TestProjects.withProject(mapOf("r.ipynb" to TestProjects.notebook("code" to "x = y", "code" to "open('data/"), "data/f.csv" to "a", "data/sub/g.txt" to "")) { project, dir ->
      TestProjects.withServer(dir, "t") { port ->
        val config = JupyterConfiguredServerConfig.new("http://localhost:$port/?token=t")
        settings.addOrUpdateConfig(config)
        settings.setConfigForFile(Launcher.file(project, "r.ipynb"), config.id)
        Launcher.runCells(project, Launcher.file(project, "r.ipynb"))
        block(project, "http://localhost:$port/api/contents/undefined-pycharm-support-libs")
      }
    }

  @Test
  fun `the helpers are uploaded to a remote server and unpacked there, once`() = withRemoteNotebook { project, libs ->
    val file = Launcher.file(project, "r.ipynb")
    JupyterDSSettings.getInstance().uploadLibsToRemoteServer = false
    runBlocking { PyJupyterRemoteVariables.checkAndSetupRemoteLibs(project, file, "r.ipynb") }
    assertEquals(404, TestProjects.get(libs, "t").first)
    JupyterDSSettings.getInstance().uploadLibsToRemoteServer = true
    val first = TestProjects.captureOut { runBlocking { PyJupyterRemoteVariables.checkAndSetupRemoteLibs(project, file, "r.ipynb") } }
    assertTrue(first.contains("Unpacking the helpers on the server"), first)
    assertEquals(200, TestProjects.get("$libs/pydev/pydev_jupyter_plugin.py", "t").first)
    assertEquals(200, TestProjects.get("$libs/jupyter_debug/pydev_jupyter_utils.py", "t").first)
    val second = TestProjects.captureOut { runBlocking { PyJupyterRemoteVariables.checkAndSetupRemoteLibs(project, file, "r.ipynb") } }
    assertFalse(second.contains("Unpacking"), second)
  }

  @Test
  fun `paths in a string complete with the remote kernel's files and folders`() = withRemoteNotebook { project, _ ->
    val file = Launcher.file(project, "r.ipynb")
    val out = TestProjects.captureOut { Launcher.step(project, ":complete", listOf(file), Launcher.selection(project, file, 1)) }
    assertTrue(out.contains("[completion] f.csv (Remote path, Text) | sub (Remote path, Folder)"), out)
    assertTrue(TestProjects.captureOut { Launcher.step(project, ":complete", listOf(file), Launcher.selection(project, file, 0)) }.contains("[completion] \n"))
  }
}
