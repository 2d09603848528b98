package com.intellij.jupyter.py.connections.configured

import com.intellij.idea.Launcher
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterConnectionError
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.py.TestProjects
import com.intellij.jupyter.py.connections.server.discover.JupyterLocalServerDiscoverer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Tests servers added by URL: the connection check in the settings form,
 * JupyterConfiguredUtil.verifyAndGetConfig's message for each failure, and local server discovery,
 * each against a real notebook server from TestProjects.withServer. restore removes every
 * configured server after each test. verify returns the checked URL on success or the error
 * message otherwise, so one assertEquals covers both.
 */
class JupyterConfiguredServerTest {
  @AfterEach
  fun restore() = JupyterConnectionSettingsManager.getInstance().let { s ->
    s.allConfigs.filterIsInstance<JupyterConfiguredServerConfig>().forEach { s.removeConfig(it.id) }
  }

  private fun verify(url: String): String = try {
    runBlocking { JupyterConfiguredUtil.verifyAndGetConfig(url) }.url
  }
  catch (e: JupyterConnectionError) {
    e.message!!
  }

  @Test
  fun `a server added by URL is checked and shows its status`(): Unit = TestProjects.withProject(mapOf("a.ipynb" to TestProjects.notebook())) { project, dir ->
    TestProjects.withServer(dir, "secret") { port ->
      val out = TestProjects.withSettings("idea.dialog.answer" to "click:Add,URL=http://localhost:$port,Token=wrong,click:Test Connection,Token=secret,click:Test Connection,OK") {
        // The form is tested with a wrong token, then with the right one; each state is printed as
        // the form's text.
        TestProjects.captureOut { Launcher.perform(project, "OpenJupyterSettingsAction", listOf(Launcher.file(project, "a.ipynb"))) }
      }
      assertTrue(out.contains("Token: [wrong] (Test Connection) (Discover Local Servers) The server answered 403: Forbidden (Details)"), out)
      assertTrue(out.contains("Token: [secret] (Test Connection) (Discover Local Servers) Connected"), out)
    }
  }

  @Test
  fun `the check tells a wrong token, no server and a malformed URL apart`(): Unit = TestProjects.withProject { _, dir ->
    TestProjects.withServer(dir, "secret") { port ->
      assertEquals("http://localhost:$port/", verify("http://localhost:$port/?token=secret"))
      // On success the URL comes back without its token query but with a trailing slash, while a
      // wrong token gives the server's 403 as the message.
      assertEquals("The server answered 403: Forbidden", verify("http://localhost:$port/?token=wrong"))
    }
    // A just-freed port with nothing listening gives the cannot-connect message, and
    // "localhost:8888" without a scheme counts as malformed.
    assertEquals("Cannot connect to the server", verify("http://localhost:${TestProjects.freePort()}"))
    assertEquals("The URL is malformed", verify("localhost:8888"))
  }

  @Test
  fun `local servers are discovered with their token and one fills the form`(): Unit = TestProjects.withProject(mapOf("a.ipynb" to TestProjects.notebook())) { project, dir ->
    TestProjects.withServer(dir, "found") { port ->
      val server = runBlocking { JupyterLocalServerDiscoverer.getInstance(project).discover() }.single { it.uri.port == port }
      // Both paths are resolved with toRealPath so different link forms of the temporary folder
      // compare equal.
      assertEquals("found" to dir.toRealPath(), server.token to server.path.toRealPath())
      // A second discover call gives the index this server has in the dialog's list, which
      // select:$index picks.
      val index = runBlocking { JupyterLocalServerDiscoverer.getInstance(project).discover() }.indexOf(server)
      TestProjects.withSettings("idea.dialog.answer" to "click:Add,click:Discover Local Servers,select:$index,OK,OK") {
        Launcher.perform(project, "OpenJupyterSettingsAction", listOf(Launcher.file(project, "a.ipynb")))
      }
      val added = JupyterConnectionSettingsManager.getInstance().allConfigs.filterIsInstance<JupyterConfiguredServerConfig>().single()
      // The form took the discovered server's URL and token.
      assertEquals("http://localhost:$port" to JupyterTokenAuthParams("found"), added.url to added.authParams)
    }
  }

  @Test
  fun `without an interpreter no server is found`(): Unit = TestProjects.withSettings("python.sdk" to "", "idea.dialog.answer" to "click:Add,click:Discover Local Servers,OK,OK") {
    TestProjects.withProject(mapOf("a.ipynb" to TestProjects.notebook())) { project, _ ->
      val out = TestProjects.captureOut { Launcher.perform(project, "OpenJupyterSettingsAction", listOf(Launcher.file(project, "a.ipynb"))) }
      // With an empty python.sdk, discovery finds nothing and the dialog says so.
      assertTrue(out.contains("No running Jupyter servers were found"), out)
    }
  }
}
