package com.intellij.jupyter.py.connections

import com.intellij.idea.Launcher
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.py.TestProjects
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Exercises the Jupyter settings dialog through OpenJupyterSettingsAction, driven by scripted
 * answers in idea.dialog.answer. It covers moving notebooks with sessions to another server,
 * editing the managed server form, and adding servers by URL. Connection settings are
 * application-wide, so restore removes each config but the default managed one and re-adds the
 * default after each test.
 */
class JupyterConnectionSettingsTest {
  private val settings = JupyterConnectionSettingsManager.getInstance()

  @AfterEach
  fun restore() = TestProjects.withSettings("idea.dialog.answer" to "OK") {
    settings.allConfigs.filter { it.id != JupyterManagedServerConfig.DEFAULT.id }.forEach { settings.removeConfig(it.id) }
    settings.addOrUpdateConfig(JupyterManagedServerConfig.DEFAULT)
  }

  @Test
  fun `a notebook whose session runs elsewhere is moved to the server chosen in the settings, open or not`(): Unit =
    TestProjects.withProject(mapOf("a.ipynb" to TestProjects.notebook("code" to "1"), "b.ipynb" to TestProjects.notebook("code" to "2"))) { project, _ ->
      settings.addOrUpdateConfig(JupyterManagedServerConfig.DEFAULT.copy(argv = "--allow-root --port=${TestProjects.freePort()}", password = "pw"))
      // The managed server was just given a free port and a password so the session below can
      // start; Remote is the server the notebook is moved to.
      val remote = JupyterConfiguredServerConfig.new("http://localhost:1/?token=t").copy(name = "Remote")
      settings.addOrUpdateConfig(remote)
      val file = Launcher.file(project, "a.ipynb")
      val runtimes = JupyterRuntimeService.getInstance(project)
      runBlocking { runtimes.getOrCreateSession(BackedNotebookVirtualFile.takeBackend(file)) }
      // The answers pick list entry 1, Remote, then confirm twice; the output must show the
      // question about using Remote and a balloon.
      val out = TestProjects.withSettings("idea.dialog.answer" to "select:1,OK,OK") {
        TestProjects.captureOut { Launcher.perform(project, "OpenJupyterSettingsAction", listOf(file)) }
      }
      assertTrue(out.contains("Use Remote for the notebook?") && out.contains("[balloon]"), out)
      assertEquals(remote, settings.getConfigForVirtualFile(file, project))
      // After the move the file has no runtime, so its old session was dropped.
      assertNull(runtimes.getRuntime(file))
      val closed = Launcher.file(project, "b.ipynb")
      runBlocking { runtimes.getOrCreateSession(BackedNotebookVirtualFile.takeBackend(closed)) }
      TestProjects.withSettings("idea.dialog.answer" to "select:1,OK,OK,OK") {
        // Here the action is invoked on the EDT with a built event, and background tasks are
        // awaited, so the switch for b.ipynb's session ends before the check; the extra OK answers
        // one more prompt.
        Launcher.onEdt { Launcher.action("OpenJupyterSettingsAction").actionPerformed(AnActionEvent(Launcher.dataContext(project, listOf(closed)), Presentation(), "test")) }
        Launcher.waitForBackgroundTasks()
      }
      assertNull(runtimes.getRuntime(closed))
    }

  @Test
  fun `the managed server's form saves its name, arguments, environment and password, and Cancel saves nothing`(): Unit =
    TestProjects.withProject(mapOf("a.ipynb" to TestProjects.notebook())) { project, _ ->
      val file = listOf(Launcher.file(project, "a.ipynb"))
      // CANCEL at the end discards the typed name and arguments, so the default config must be
      // unchanged.
      TestProjects.withSettings("idea.dialog.answer" to "Name=Local,Arguments=--port=1,CANCEL") { Launcher.perform(project, "OpenJupyterSettingsAction", file) }
      assertEquals(JupyterManagedServerConfig.DEFAULT, settings.getConfig(JupyterManagedServerConfig.DEFAULT.id))
      // Environment variables typed as "A=1;B=2" are saved as a map with two entries.
      TestProjects.withSettings("idea.dialog.answer" to "Name=Local,Arguments=--port=1,Environment variables=A=1;B=2,Password=pw,OK") {
        Launcher.perform(project, "OpenJupyterSettingsAction", file)
      }
      assertEquals(JupyterManagedServerConfig.DEFAULT.copy(name = "Local", argv = "--port=1", environmentVariables = mapOf("A" to "1", "B" to "2"), password = "pw"),
                   settings.getConfig(JupyterManagedServerConfig.DEFAULT.id))
    }

  @Test
  fun `servers added by URL get unique names and their token`(): Unit = TestProjects.withProject(mapOf("a.ipynb" to TestProjects.notebook())) { project, _ ->
    TestProjects.withSettings("idea.dialog.answer" to "click:Add,URL=http://localhost:9/?token=abc,click:Add,OK") {
      // The first Add gets a URL with token=abc, and the second is added without one; its name
      // gets a "(1)" suffix.
      Launcher.perform(project, "OpenJupyterSettingsAction", listOf(Launcher.file(project, "a.ipynb")))
    }
    val added = settings.allConfigs.filterIsInstance<JupyterConfiguredServerConfig>()
    assertEquals(listOf("Jupyter Server", "Jupyter Server (1)"), added.map { it.name })
    assertEquals("http://localhost:9" to JupyterTokenAuthParams("abc"), added[0].url to added[0].authParams)
  }
}
