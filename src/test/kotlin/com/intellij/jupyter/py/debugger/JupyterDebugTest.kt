/*
 * Runs Debug Cell end to end in three setups: with pydev on the managed server, through the
 * kernel's debug adapter on a configured server, and on a kernel that declares no debugger. It
 * also checks that a cell's content hash maps back to lines of the notebook. The settings manager
 * is application-wide, so each test's server configs would outlive it; restore runs after every
 * test, dropping every configured server and putting the default managed config back. Results are
 * read from the text TestProjects.captureOut collects while the actions run, and from the debugger
 * session's state.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.idea.Launcher
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.py.TestProjects
import com.intellij.jupyter.py.debugger.remote.JupyterCellDebugProcess
import com.intellij.util.io.DigestUtil
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XNamedValue
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueContainer
import com.jetbrains.python.debugger.PySourcePosition
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JupyterDebugTest {
  private val settings = JupyterConnectionSettingsManager.getInstance()
  /**
   * Cell 0 is markdown and cell 1 is a three-line code cell, so the tests debug index 1 and expect
   * index 0 to be refused.
   */
  private val notebook = TestProjects.notebook("markdown" to "# Debug", "code" to "a = 1\nb = a + 1\nprint(b)")

  @AfterEach
  fun restore() {
    settings.allConfigs.filterIsInstance<JupyterConfiguredServerConfig>().forEach { settings.removeConfig(it.id) }
    settings.addOrUpdateConfig(JupyterManagedServerConfig.DEFAULT)
  }

  /**
   * The managed server config is copied with a free port and a password before the notebook runs.
   */
  @Test
  fun `a cell is debugged with pydev on the managed server, a markdown cell is not`(): Unit = TestProjects.withProject(mapOf("d.ipynb" to notebook)) { project, _ ->
    settings.addOrUpdateConfig(JupyterManagedServerConfig.DEFAULT.copy(argv = "--allow-root --port=${TestProjects.freePort()}", password = "pw"))
    val file = Launcher.file(project, "d.ipynb")
    Launcher.runCells(project, file)
    // perform returns false for the markdown cell, which cannot be debugged.
    assertFalse(Launcher.perform(project, "JupyterDebugAction", listOf(file), Launcher.selection(project, file, 0)))
    val out = TestProjects.captureOut {
      Launcher.perform(project, "JupyterDebugAction", listOf(file), Launcher.selection(project, file, 1))
      TestProjects.waitFor { XDebuggerManager.getInstance(project).lastSession!!.isStopped }
    }
    // The output must show the debugger connecting, the cell printing 2 (b = a + 1 with a = 1) and
    // the session stopping, in that order.
    assertTrue(out.contains("[debugger] connected\n[output] 2\n[debugger] session d.ipynb stopped"), out)
  }

  /**
   * Maps each child's name to its PyDebugValue text, or to null for other kinds of value, and adds
   * the children of top groups through recursion. Only what the callback has added by the time
   * computeChildren returns ends up in the map.
   */
  private fun values(container: XValueContainer): Map<String, String?> {
    val values = mutableMapOf<String, String?>()
    container.computeChildren { list: XValueChildrenList, _ ->
      list.topGroups.forEach { values += values(it) }
      for (i in 0 until list.size()) values[list.getName(i)] = (list.getValue(i) as? com.jetbrains.python.debugger.PyDebugValue)?.value
    }
    return values
  }

  /**
   * Collects the frames the stack hands over from firstFrameIndex on; like values, it sees only
   * frames added before computeStackFrames returns.
   */
  private fun frames(stack: XExecutionStack, firstFrameIndex: Int): List<XStackFrame> = mutableListOf<XStackFrame>().also { frames ->
    stack.computeStackFrames(firstFrameIndex, object : XExecutionStack.XStackFrameContainer {
      override fun addStackFrames(stackFrames: List<XStackFrame>, last: Boolean) { frames += stackFrames }
    })
  }

  /**
   * Both notebooks are indexed, the longer one first, so the lookup has to find d.ipynb's cell
   * among the cells of another notebook.
   */
  @Test
  fun `a cell's id leads to its lines, the last cell's with a newline, whatever other notebooks are indexed`(): Unit =
    TestProjects.withProject(mapOf("d.ipynb" to notebook, "long.ipynb" to TestProjects.notebook("code" to "x = 1", "code" to "y = 2", "code" to "z = 3"))) { project, _ ->
      for (name in listOf("long.ipynb", "d.ipynb")) {
        Launcher.selection(project, Launcher.file(project, name), 0)
        JupyterDebugCellIdManager.getInstance(project).updatePositions(project, BackedNotebookVirtualFile.takeBackend(Launcher.file(project, name)))
      }
      val position = JupyterPositionConverter(project).convertFromPython(PySourcePosition(DigestUtil.sha256Hex("a = 1\nb = a + 1\nprint(b)\n".toByteArray()), 2), "")
      assertEquals(4, position?.line)
    }

  /**
   * A real server runs over the project directory, and d.ipynb is bound to it before its cells
   * run, so Debug Cell goes through the kernel's debug adapter.
   */
  @Test
  fun `a cell is debugged through the kernel's debug adapter on a configured server`(): Unit = TestProjects.withProject(mapOf("d.ipynb" to notebook)) { project, dir ->
    TestProjects.withServer(dir, "t") { port ->
      val config = JupyterConfiguredServerConfig.new("http://localhost:$port/?token=t")
      settings.addOrUpdateConfig(config)
      val file = Launcher.file(project, "d.ipynb")
      settings.setConfigForFile(file, config.id)
      Launcher.runCells(project, file)
      XDebuggerManager.getInstance(project).breakpoints[file] = mutableSetOf(4)
      val out = TestProjects.captureOut {
        Launcher.perform(project, "JupyterDebugAction", listOf(file), Launcher.selection(project, file, 1))
        val session = XDebuggerManager.getInstance(project).lastSession!!
        TestProjects.waitFor { session.suspendContext != null }
        val stack = session.suspendContext!!.activeExecutionStack!!
        val frame = stack.getTopFrame()!!
        assertEquals(4, frame.sourcePosition!!.line)
        // Frames asked for from index 1 must equal the frames from index 0 without the top one.
        assertEquals(frames(stack, 0).drop(1).map { it.sourcePosition }, frames(stack, 1).map { it.sourcePosition })
        assertEquals("1", values(frame)["a"])
        val process = session.debugProcess as JupyterCellDebugProcess
        // The old suspend context is kept so the wait below can tell, by identity, when stepping
        // has produced a new one.
        val first = session.suspendContext
        process.startStepOver(first)
        TestProjects.waitFor { session.suspendContext !== first }
        assertEquals(5, session.suspendContext!!.activeExecutionStack!!.getTopFrame()!!.sourcePosition!!.line)
        // a is still 1 here, so a + 10 gives 11.
        assertEquals("11", process.evaluate("a + 10", false, false).value)
        process.resume(session.suspendContext)
        TestProjects.waitFor { session.isStopped }
        assertTrue(session.isStopped)
      }
      assertTrue(out.contains("[output] 2"), out)
    }
  }

  /**
   * The notebook's kernel name is changed to nodebug, and a kernel spec with that name is written
   * under dir/jupyter, which JUPYTER_PATH hands to the server.
   */
  @Test
  fun `a kernel without a debugger reports it and ends the session`(): Unit =
    TestProjects.withProject(mapOf("d.ipynb" to notebook.replace("\"name\": \"python3\"", "\"name\": \"nodebug\""))) { project, dir ->
      val kernel = java.nio.file.Files.createDirectories(dir.resolve("jupyter/kernels/nodebug"))
      // The spec launches ipykernel and has no metadata entry declaring debugger support.
      java.nio.file.Files.writeString(kernel.resolve("kernel.json"), """{"argv": ["/usr/bin/python3", "-m", "ipykernel_launcher", "-f", "{connection_file}"], "display_name": "No debugger", "language": "python"}""")
      TestProjects.withServer(dir, "t", mapOf("JUPYTER_PATH" to dir.resolve("jupyter").toString())) { port ->
        val config = JupyterConfiguredServerConfig.new("http://localhost:$port/?token=t")
        settings.addOrUpdateConfig(config)
        val file = Launcher.file(project, "d.ipynb")
        settings.setConfigForFile(file, config.id)
        Launcher.runCells(project, file)
        val out = TestProjects.captureOut {
          Launcher.perform(project, "JupyterDebugAction", listOf(file), Launcher.selection(project, file, 1))
          TestProjects.waitFor { XDebuggerManager.getInstance(project).lastSession!!.isStopped }
        }
        // The session must report the error and still stop.
        assertTrue(out.contains("[debugger] error: The kernel does not support debugging") && out.contains("stopped"), out)
      }
    }
}
