package com.intellij.jupyter.py.actions

import com.intellij.execution.process.ProcessOutput
import com.intellij.idea.Launcher
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.py.TestProjects
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files

/**
 * Checks the kernelspec that the NewJupyterNotebook action writes into a new notebook under the
 * python.sdk setting: a venv with a registered kernel, or no interpreter.
 */
class NewJupyterNotebookActionTest {
  /**
   * The dialog is answered with "analysis", so the action creates work/analysis.ipynb in the
   * chosen folder; after checking nbformat 4, the helper returns metadata.kernelspec.
   */
  private fun createNotebook(sdk: String) = TestProjects.withSettings("python.sdk" to sdk, "idea.dialog.answer" to "analysis") {
    TestProjects.withProject(mapOf("work/readme.txt" to "")) { project, dir ->
      Launcher.perform(project, "NewJupyterNotebook", listOf(Launcher.file(project, "work")))
      val notebook = jackson.readTree(dir.resolve("work/analysis.ipynb").toFile())
      assertEquals(4, notebook["nbformat"].asInt())
      notebook["metadata"]["kernelspec"]
    }
  }

  @Test
  fun `new notebook gets the kernel spec of the folder's interpreter`() {
    val python = TestProjects.venv.resolve("bin/python").toString()
    // Registers a kernel named venv-kernel inside the venv itself (--sys-prefix), which the new
    // notebook is expected to pick up.
    ProcessOutput.run(listOf(python, "-m", "ipykernel", "install", "--sys-prefix", "--name", "venv-kernel", "--display-name", "Venv Kernel"))
    val kernelSpec = createNotebook(python)
    assertEquals("venv-kernel", kernelSpec["name"].asText())
    assertEquals("Venv Kernel", kernelSpec["display_name"].asText())
    assertEquals("python", kernelSpec["language"].asText())
  }

  @Test
  fun `without an interpreter the notebook gets the python3 kernel spec`() {
    val kernelSpec = createNotebook("")
    assertEquals("python3", kernelSpec["name"].asText())
    assertEquals("Python 3 (ipykernel)", kernelSpec["display_name"].asText())
  }
}
