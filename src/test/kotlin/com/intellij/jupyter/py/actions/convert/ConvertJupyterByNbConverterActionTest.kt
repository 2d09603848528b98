package com.intellij.jupyter.py.actions.convert

import com.intellij.idea.Launcher
import com.intellij.jupyter.py.TestProjects
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

/**
 * Runs the nbconvert HTML export on a valid and an invalid notebook and checks either the page
 * written beside it or the error shown.
 */
class ConvertJupyterByNbConverterActionTest {
  @Test
  fun `export to html writes the page beside the notebook`() {
    TestProjects.withProject(mapOf("a.ipynb" to TestProjects.notebook("code" to "answer = 42"))) { project, dir ->
      Launcher.perform(project, "ConvertJupyterByNbConverter/HTML", listOf(Launcher.file(project, "a.ipynb")))
      assertTrue(Files.readString(dir.resolve("a.html")).contains("answer"))
    }
  }

  @Test
  fun `a failed export shows what nbconvert printed`() {
    // "{not json" makes nbconvert fail; the OK answer closes the error dialog, whose printed text
    // captureOut records, and no bad.html may be written.
    TestProjects.withProject(mapOf("bad.ipynb" to "{not json")) { project, dir ->
      val out = TestProjects.withSettings("idea.dialog.answer" to "OK") {
        TestProjects.captureOut { Launcher.perform(project, "ConvertJupyterByNbConverter/HTML", listOf(Launcher.file(project, "bad.ipynb"))) }
      }
      assertTrue(out.contains("Export Failed") && out.contains("NotJSONError"), out)
      assertFalse(Files.exists(dir.resolve("bad.html")))
    }
  }
}
