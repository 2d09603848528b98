package com.intellij.jupyter.py.connections.actions

import com.intellij.idea.Launcher
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.py.TestProjects
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

/**
 * Tests switching a notebook's kernel through JupyterKernelManagementAction on the managed server,
 * which finds a second kernelspec, "second", through JUPYTER_PATH. The action is not performed
 * before cells run, nor for a notebook whose kernelspec language is R.
 */
class JupyterKernelManagementActionTest {
  private val settings = JupyterConnectionSettingsManager.getInstance()

  @AfterEach
  fun restore() = TestProjects.withSettings("idea.dialog.answer" to "OK") { settings.addOrUpdateConfig(JupyterManagedServerConfig.DEFAULT) }

  @Test
  fun `the kernel of a notebook's session is switched to another kernel of its server`(): Unit =
    TestProjects.withProject(mapOf("k.ipynb" to TestProjects.notebook("code" to "1"), "r.ipynb" to TestProjects.notebook().replace("\"python\"", "\"R\""))) { project, dir ->
      val kernels = Files.createDirectories(dir.resolve("jupyter/kernels/second"))
      // The kernelspec runs ipykernel_launcher with the system python, and Jupyter fills in
      // {connection_file}.
      Files.writeString(kernels.resolve("kernel.json"), """{"argv": ["/usr/bin/python3", "-m", "ipykernel_launcher", "-f", "{connection_file}"], "display_name": "Second", "language": "python"}""")
      val port = TestProjects.freePort()
      // JUPYTER_PATH points the server at the project's jupyter folder, where kernels/second
      // lives.
      settings.addOrUpdateConfig(JupyterManagedServerConfig.DEFAULT.copy(argv = "--allow-root --port=$port", password = "pw", environmentVariables = mapOf("JUPYTER_PATH" to dir.resolve("jupyter").toString())))
      val notebook = listOf(Launcher.file(project, "k.ipynb"))
      // No session exists before runCells, so the action is not performed.
      assertFalse(Launcher.perform(project, "JupyterKernelManagementAction", notebook))
      Launcher.runCells(project, notebook.single())
      val out = TestProjects.withSettings("idea.dialog.answer" to "OK") {
        TestProjects.captureOut { assertTrue(Launcher.perform(project, "JupyterKernelManagementAction/Second", notebook)) }
      }
      // The printed chooser lists both kernels with the current one starred, in either order.
      assertTrue(out.contains("Second | *Python 3 (ipykernel)") || out.contains("*Python 3 (ipykernel) | Second"), out)
      // The server's sessions endpoint, queried with the password as token, must report kernel
      // "second" for the first session.
      assertEquals("second", com.intellij.jupyter.core.jackson.readTree(TestProjects.get("http://localhost:$port/api/sessions", "pw").second)[0]["kernel"]["name"].asText())
      // r.ipynb's kernelspec had its "python" language replaced by "R", so nothing is offered for
      // it.
      assertFalse(Launcher.perform(project, "JupyterKernelManagementAction", listOf(Launcher.file(project, "r.ipynb"))))
    }
}
