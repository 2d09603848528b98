/*
 * Runs against a real Jupyter server started over the project directory with token t.
 * withRemoteNotebook builds r.ipynb, whose cell 0 (x = y) fails with NameError and whose cell 1
 * ends inside an open string starting with data/. It also adds files under data and a second
 * notebook, o.ipynb. It then binds both notebooks to the server, runs r.ipynb and passes the
 * contents-API address where the helper libraries land. restore drops configured servers and turns
 * helper upload back on, since one test turns it off.
 */
package com.intellij.jupyter.py.editor

import com.intellij.idea.Launcher
import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.py.TestProjects
import com.intellij.xdebugger.XDebuggerManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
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
    TestProjects.withProject(mapOf("r.ipynb" to TestProjects.notebook("code" to "x = y", "code" to "open('data/"), "data/f.csv" to "a", "data/sub/g.txt" to "", "o.ipynb" to TestProjects.notebook("code" to "x = 1"))) { project, dir ->
      TestProjects.withServer(dir, "t") { port ->
        val config = JupyterConfiguredServerConfig.new("http://localhost:$port/?token=t")
        settings.addOrUpdateConfig(config)
        listOf("r.ipynb", "o.ipynb").forEach { settings.setConfigForFile(Launcher.file(project, it), config.id) }
        Launcher.runCells(project, Launcher.file(project, "r.ipynb"))
        // Status codes from a GET on this address, with token t, tell whether the helpers were
        // uploaded.
        block(project, "http://localhost:$port/api/contents/undefined-pycharm-support-libs")
      }
    }

  /**
   * Debugs cell 0 of r.ipynb and returns the output captured until the session stops.
   */
  private fun debugCell(project: com.intellij.openapi.project.Project) = TestProjects.captureOut {
    val file = Launcher.file(project, "r.ipynb")
    Launcher.perform(project, "JupyterDebugAction", listOf(file), Launcher.selection(project, file, 0))
    XDebuggerManager.getInstance(project).lastSession!!.let { session -> TestProjects.waitFor { session.isStopped } }
  }

  @Test
  fun `Debug Cell with pydev on a remote server uploads the helpers and unpacks them there, once`() = withRemoteNotebook { project, libs ->
    TestProjects.withSettings("jupyter.debug.runner" to "pydev") {
      JupyterDSSettings.getInstance().uploadLibsToRemoteServer = false
      val other = Launcher.file(project, "o.ipynb")
      Launcher.perform(project, "JupyterDebugAction", listOf(other), Launcher.selection(project, other, 0))
      // With upload off, debugging o.ipynb leaves the helpers folder absent, so the server answers
      // 404.
      assertEquals(404, TestProjects.get(libs, "t").first)
      JupyterDSSettings.getInstance().uploadLibsToRemoteServer = true
      val first = debugCell(project)
      // The first debug with upload on unpacks the helpers, then connects and runs cell 0, which
      // fails because y is not defined.
      assertTrue(first.contains("Unpacking the helpers on the server") && first.contains("[debugger] connected\n[output] NameError"), first)
      assertEquals(200, TestProjects.get("$libs/pydev/pydev_jupyter_plugin.py", "t").first)
      assertEquals(200, TestProjects.get("$libs/jupyter_debug/pydev_jupyter_utils.py", "t").first)
      val second = debugCell(project)
      // A second debug finds the helpers already there and does not unpack them again.
      assertTrue(!second.contains("Unpacking") && second.contains("[debugger] connected\n[output] NameError"), second)
    }
  }

  @Test
  fun `paths in a string complete with the remote kernel's files and folders`() = withRemoteNotebook { project, _ ->
    val file = Launcher.file(project, "r.ipynb")
    val out = TestProjects.captureOut { Launcher.step(project, ":complete", listOf(file), Launcher.selection(project, file, 1)) }
    // Completing in cell 1 lists what is in data on the server: the file f.csv and the folder sub,
    // but not g.txt inside sub.
    assertTrue(out.contains("[completion] f.csv (Remote path, Text) | sub (Remote path, Folder)"), out)
    // Cell 0 has no path string, so the completion line is empty.
    assertTrue(TestProjects.captureOut { Launcher.step(project, ":complete", listOf(file), Launcher.selection(project, file, 0)) }.contains("[completion] \n"))
  }
}
