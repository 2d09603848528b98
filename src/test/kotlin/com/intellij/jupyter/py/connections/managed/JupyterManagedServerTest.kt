package com.intellij.jupyter.py.connections.managed

import com.intellij.execution.process.ProcessOutput
import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.idea.Launcher
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterIgnoreNotificationException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterManagedServerExited
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterNoSdkInstalledException
import com.intellij.jupyter.core.jupyter.connections.execution.core.ManagedJupyterServerRunner
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.py.TestProjects
import com.intellij.jupyter.py.connections.exceptions.Notebook6PackageException
import com.intellij.jupyter.py.connections.managed.server.JupyterManagedServerService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.jetbrains.python.sdk.PySdkListener
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

/**
 * Tests the managed notebook server's life: start and stop by actions, restart on config change,
 * stop on removal, and detaching on an interpreter change. It also tests failures for a missing
 * interpreter, notebook 6 without setuptools, and a missing notebook package. configure sets the
 * default config to a port with password "secret". start runs JupyterStartServerAction and returns
 * the project's execution. connect awaits its connection parameters, so a failed start throws
 * there. restoreConfig puts the default config back after each test.
 */
class JupyterManagedServerTest {
  private val settings = JupyterConnectionSettingsManager.getInstance()

  @AfterEach
  fun restoreConfig() = settings.addOrUpdateConfig(JupyterManagedServerConfig.DEFAULT)

  private fun configure(port: Int) = settings.addOrUpdateConfig(JupyterManagedServerConfig.DEFAULT.copy(argv = "--allow-root --port=$port", password = "secret"))

  private fun execution(project: Project): JupyterServerExecution? = JupyterManagedServerService.getInstance().getManaged(Launcher.managedServer(project))

  /**
   * withTimeout throws after 60 seconds if the server neither connects nor fails.
   */
  private fun connect(execution: JupyterServerExecution): JupyterConnectionParameters = runBlocking { withTimeout(60_000) { execution.connectionDeferred.await() } }

  /**
   * The token from the connection's auth params authenticates the call; params.uri ends with a
   * slash, so "api/kernels" is appended directly.
   */
  private fun kernels(params: JupyterConnectionParameters) =
    TestProjects.get("${params.uri}api/kernels", (params.httpParams.authParams as JupyterTokenAuthParams).token!!)

  private fun start(project: Project): JupyterServerExecution {
    Launcher.perform(project, "JupyterStartServerAction", emptyList())
    return execution(project)!!
  }

  @Test
  fun `the managed server starts with the config, answers with its password, and stops`(): Unit = TestProjects.withProject { project, dir ->
    configure(TestProjects.freePort())
    val execution = start(project)
    val params = connect(execution)
    assertEquals(JupyterServerStarted(params), execution.state)
    // The server's workspace root is the project folder, compared as real paths.
    assertEquals(dir.toRealPath(), params.localWorkspaceRootPath!!.toRealPath())
    // A fresh server answers 200 with an empty kernel list.
    assertEquals(200 to "[]", kernels(params))
    Launcher.perform(project, "JupyterStopServerAction", emptyList())
    // Right after the stop action returns, the state is finished and the service no longer holds
    // an execution.
    assertEquals(JupyterServerFinished(true), execution.state)
    assertNull(execution(project))
  }

  @Test
  fun `a changed config restarts the server, a removed one stops it`(): Unit = TestProjects.withProject { project, _ ->
    configure(TestProjects.freePort())
    val first = start(project)
    connect(first)
    val port = TestProjects.freePort()
    // OK confirms the restart, and waitForBackgroundTasks lets it finish before the old execution
    // is checked.
    TestProjects.withSettings("idea.dialog.answer" to "OK") { configure(port) }
    Launcher.waitForBackgroundTasks()
    assertTrue(first.state.isFinished)
    val restarted = connect(execution(project)!!)
    assertEquals(port, restarted.uri.port)
    TestProjects.withSettings("idea.dialog.answer" to "OK") { settings.removeConfig(JupyterManagedServerConfig.DEFAULT.id) }
    Launcher.waitForBackgroundTasks()
    assertNull(execution(project))
    // After the config is removed the old server no longer answers, so the HTTP call throws.
    assertThrows(Exception::class.java) { kernels(restarted) }
    // The body must end in Unit to match the declared return type, since assertThrows returns the
    // exception.
    Unit
  }

  @Test
  fun `an interpreter change can leave the server running, detached`(): Unit = TestProjects.withProject { project, _ ->
    configure(TestProjects.freePort())
    val params = connect(start(project))
    TestProjects.withSettings("idea.dialog.answer" to "CANCEL") {
      val module = Launcher.managedServer(project).module
      // Publishing moduleSdkUpdated with the same SDK acts as an interpreter change; CANCEL
      // answers the prompt, so the server is detached rather than stopped.
      ApplicationManager.getApplication().messageBus.syncPublisher(PySdkListener.TOPIC).moduleSdkUpdated(module, module.sdk)
      Launcher.waitForBackgroundTasks()
    }
    assertNull(execution(project))
    // The detached server still answers, so the test shuts it down itself through POST
    // api/shutdown with the password.
    assertEquals(200, kernels(params).first)
    TestProjects.get("${params.uri}api/shutdown", "secret", "POST")
    Unit
  }

  @Test
  fun `without an interpreter the server does not start`(): Unit = TestProjects.withSettings("python.sdk" to "") {
    TestProjects.withProject { project, _ ->
      val execution = start(project)
      // The start fails with the no-SDK exception, and the execution still ends finished.
      assertInstanceOf(JupyterNoSdkInstalledException::class.java, runCatching { connect(execution) }.exceptionOrNull())
      assertEquals(JupyterServerFinished(true), execution.state)
    }
  }

  @Test
  fun `notebook 6 on Python 3_11 without setuptools asks to update`() {
    val venv = Files.createTempDirectory("notebook6").resolve("venv")
    // The venv has no pip, and a hand-written dist-info for notebook 6.4.0 is placed in its
    // python3.11 site-packages, with no setuptools present.
    ProcessOutput.run(listOf("/usr/bin/python3", "-m", "venv", "--without-pip", venv.toString()))
    val distInfo = Files.createDirectories(venv.resolve("lib/python3.11/site-packages/notebook-6.4.0.dist-info"))
    Files.writeString(distInfo.resolve("METADATA"), "Metadata-Version: 2.1\nName: notebook\nVersion: 6.4.0\n")
    TestProjects.withSettings("python.sdk" to venv.resolve("bin/python").toString()) {
      TestProjects.withProject { project, _ ->
        val error = runCatching { connect(start(project)) }.exceptionOrNull()
        assertInstanceOf(Notebook6PackageException::class.java, error)
        val out = TestProjects.withSettings("idea.dialog.answer" to "CANCEL") {
          TestProjects.captureOut { (error as Notebook6PackageException).resolve(); Launcher.waitForBackgroundTasks() }
        }
        // resolve shows a choice whose buttons must include updating notebook and installing
        // setuptools; CANCEL closes it.
        assertTrue(out.contains("[Update notebook/Install setuptools/Cancel]"), out)
      }
    }
  }

  @Test
  fun `without notebook or jupyterlab notebook is installed, and a server that ends at once is shown`(): Unit =
    TestProjects.withSettings("python.sdk" to TestProjects.offlinePython, "idea.dialog.answer" to "OK") {
      TestProjects.withProject { project, _ ->
        val out = TestProjects.captureOut {
          // offlinePython's notebook wheel holds an empty module, so after OK installs it, "python
          // -m notebook" exits at once and connect fails with JupyterManagedServerExited.
          assertInstanceOf(JupyterManagedServerExited::class.java, runCatching { connect(start(project)) }.exceptionOrNull())
          Launcher.waitForBackgroundTasks()
        }
        assertTrue(out.contains("notebook is installed") && out.contains("ended before it started") && out.contains("No module named notebook.__main__"), out)
      }
    }

  @Test
  fun `a notebook's managed server is started by the runner, or the interpreter is asked for`(): Unit = TestProjects.withProject(mapOf("a.ipynb" to TestProjects.notebook())) { project, _ ->
    configure(TestProjects.freePort())
    // Exactly one runner must be registered; single throws otherwise.
    val runner = ManagedJupyterServerRunner.EP.extensionList.single()
    val file = Launcher.file(project, "a.ipynb")
    val execution = runner.startServer(project, file, null, settings.getConfig(JupyterManagedServerConfig.DEFAULT.id) as JupyterManagedServerConfig)
    assertEquals(200, kernels(connect(execution)).first)
    // The runner's server is stopped and the stop awaited before the project SDK is cleared for
    // the second case.
    runBlocking { JupyterManagedServerService.getInstance().stopOrDetach(Launcher.managedServer(project), ProcessCloseConfirmation.TERMINATE).join() }
    ProjectRootManager.getInstance(project).projectSdk = null
    val out = TestProjects.captureOut {
      // With no project SDK, startServer throws JupyterIgnoreNotificationException and shows a
      // popup asking for an interpreter instead.
      assertThrows(JupyterIgnoreNotificationException::class.java) { runner.startServer(project, file, null, JupyterManagedServerConfig.DEFAULT) }
      Launcher.waitForBackgroundTasks()
    }
    assertTrue(out.contains("[popup] Configure a Python interpreter"), out)
  }
}
