package com.intellij.jupyter.py.actions.convert

import com.intellij.idea.Launcher
import com.intellij.jupyter.py.TestProjects
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.nio.file.Files

/**
 * Checks ConvertJupyterToPython: each selected notebook yields a .py file beside it, and a
 * selection mixing in another file converts nothing.
 */
class ConvertJupyterToPythonActionTest {
  @Test
  fun `each notebook becomes a python script of its cells`() {
    val first = TestProjects.notebook("markdown" to "# Title\ntext", "code" to "x = 1\nprint(x)", "code" to "y = 2")
    val second = TestProjects.notebook("code" to "import os")
    TestProjects.withProject(mapOf("a.ipynb" to first, "b.ipynb" to second)) { project, dir ->
      assert(Launcher.perform(project, "ConvertJupyterToPython", listOf(Launcher.file(project, "a.ipynb"), Launcher.file(project, "b.ipynb"))))
      // Each cell starts with "#%%", markdown cells with "#%% md" and each markdown line prefixed
      // by "# "; cells are joined by newlines with no trailing newline.
      assertEquals("#%% md\n# # Title\n# text\n#%%\nx = 1\nprint(x)\n#%%\ny = 2", Files.readString(dir.resolve("a.py")))
      assertEquals("#%%\nimport os", Files.readString(dir.resolve("b.py")))
    }
  }

  @Test
  fun `a selection with a file that is not a notebook is not converted`() {
    TestProjects.withProject(mapOf("a.ipynb" to TestProjects.notebook("code" to "x = 1"), "c.txt" to "text")) { project, dir ->
      assertFalse(Launcher.perform(project, "ConvertJupyterToPython", listOf(Launcher.file(project, "a.ipynb"), Launcher.file(project, "c.txt"))))
      // perform must report false for a selection holding c.txt, and a.py must not be written for
      // the notebook either.
      assertFalse(Files.exists(dir.resolve("a.py")))
    }
  }
}
