/*
 * Checks that the console attached to a notebook's kernel opens only when the
 * jupyter.console.attached.to.kernel.action setting is on. The console runs code in the same
 * kernel as the notebook and can put a console input into the notebook as a new cell, which
 * reaches the saved file. restore puts the default managed server config back after the test.
 */
package com.intellij.jupyter.py.jupyterConsole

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

class JupyterConsoleTest {
  @AfterEach
  fun restore() = JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(JupyterManagedServerConfig.DEFAULT)

  @Test
  fun `the console runs code on the notebook's kernel and its cells go into the notebook`(): Unit =
    TestProjects.withProject(mapOf("k.ipynb" to TestProjects.notebook("code" to "y = 1"))) { project, dir ->
      JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(JupyterManagedServerConfig.DEFAULT.copy(argv = "--allow-root --port=${TestProjects.freePort()}", password = "pw"))
      val notebook = listOf(Launcher.file(project, "k.ipynb"))
      Launcher.runCells(project, notebook.single())
      // With the setting off, the open-console action does not run.
      assertFalse(Launcher.perform(project, "JupyterOpenConsoleAction", notebook))
      TestProjects.withSettings("jupyter.console.attached.to.kernel.action" to "true") {
        val out = TestProjects.captureOut {
          assertTrue(Launcher.perform(project, "JupyterOpenConsoleAction", notebook))
          // y is 1 from the notebook's run, so x becomes 42, the value print(x) must output.
          Launcher.step(project, ":console=x = 40 + y + 1", notebook)
          Launcher.step(project, ":console=print(x)", notebook)
          // Inserts the second console input, print(x), as the final assertion shows.
          Launcher.step(project, ":insert-console-cell=2", notebook)
        }
        assertTrue(out.contains("IPython") && out.contains("[output] 42"), out)
      }
      // Pending work is awaited and documents are saved before k.ipynb is read from disk. Each
      // cell's source is joined when stored as an array of lines and taken as is when it is a
      // single string.
      Launcher.waitForBackgroundTasks()
      com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().saveAllDocuments()
      assertEquals(listOf("y = 1", "print(x)"), com.intellij.jupyter.core.jackson.readTree(Files.readString(dir.resolve("k.ipynb")))["cells"].map { c -> c["source"].let { if (it.isArray) it.joinToString("") { s -> s.asText() } else it.asText() } })
    }
}
