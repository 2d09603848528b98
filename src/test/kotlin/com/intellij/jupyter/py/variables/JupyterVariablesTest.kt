/*
 * Tests the variables view and the inline values for a notebook run on the managed server.
 * withRunNotebook makes a project with v.ipynb, holding one code cell, and an empty t.txt, and
 * gives the managed server a free port and a password. It checks that the view asks for a run
 * first, runs the notebook and only then hands the project to the test. The first test reads the
 * view's printed tree; the second builds inline values by hand from the kernel's state and reads
 * the inlays they leave in the editor. restore resets the managed server config.
 */
package com.intellij.jupyter.py.variables

import com.intellij.idea.Launcher
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterInlineDebugRenderer
import com.intellij.jupyter.py.TestProjects
import com.intellij.jupyter.py.variables.inline.JupyterFrameValues
import com.intellij.jupyter.py.variables.inline.JupyterInlineValueVisitor
import com.intellij.jupyter.py.variables.inline.JupyterNotebookSession
import com.intellij.jupyter.py.variables.inline.getPythonJupyterPsiFile
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JupyterVariablesTest {
  @AfterEach
  fun restore() = JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(JupyterManagedServerConfig.DEFAULT)

  private fun <T> withRunNotebook(source: String, block: (Project) -> T): T = TestProjects.withProject(mapOf("v.ipynb" to TestProjects.notebook("code" to source), "t.txt" to "")) { project, _ ->
    JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(JupyterManagedServerConfig.DEFAULT.copy(argv = "--allow-root --port=${TestProjects.freePort()}", password = "pw"))
    val out = TestProjects.captureOut { Launcher.step(project, ":variables", listOf(Launcher.file(project, "v.ipynb"))) }
    assertTrue(out.contains("Run the notebook to see its variables"), out)
    Launcher.runCells(project, Launcher.file(project, "v.ipynb"))
    block(project)
  }

  @Test
  fun `the kernel's variables are listed after a refresh, with the items of containers and the columns of data frames`(): Unit =
    withRunNotebook("x = 1\nnames = ['a', 'b']\nimport pandas as pd\ndf = pd.DataFrame({'a': [1, 2]})") { project ->
      val out = TestProjects.captureOut { Launcher.step(project, ":refresh-variables", listOf(Launcher.file(project, "v.ipynb"))) }
      // Each variable prints as name = {type} value, and entries are separated by " | ". Children
      // are indented two spaces: here the list's items and the data frame's column a.
      assertTrue(out.contains("{x = {int} 1 | names = {list} ['a', 'b'] |   0 = {str} 'a' |   1 = {str} 'b' | df = {DataFrame} ['a'] columns: a |   a = {Series}"), out)
      FileEditorManager.getInstance(project).openFile(Launcher.file(project, "t.txt"), true)
      // With the text file as the current editor, the view refuses to show variables.
      assertTrue(TestProjects.captureOut { Launcher.step(project, ":variables", emptyList()) }.contains("Variables are shown for Jupyter notebooks only"))
    }

  @Test
  fun `inline values follow each line's names, once per line`(): Unit = withRunNotebook("x = 1\ny = x + 1\nz") { project ->
    val file = BackedNotebookVirtualFile.takeBackend(Launcher.file(project, "v.ipynb"))
    val editor = (FileEditorManager.getInstance(project).getEditors(file.file).single() as JupyterFileEditor).editor
    val psi = ReadAction.compute<PsiFile?, RuntimeException> { getPythonJupyterPsiFile(project, file.file) }!!
    // The frame values are filled from the kernel's environment state; the visitor then walks the
    // cell's Python PSI and adds inlays to the editor.
    val values = JupyterFrameValues(psi as ScopeOwner).apply { update(JupyterVarsFrameAccessor(project, file).getEnvState()!!) }
    psi.accept(JupyterInlineValueVisitor(editor, values, JupyterNotebookSession(project, file.file)))
    val inlays = editor.inlayModel.getAfterLineEndElementsInRange(0, editor.document.textLength, JupyterInlineDebugRenderer::class.java)
    assertEquals(listOf(1 to "x = 1", 2 to "y = 2  x = 1"), inlays.map { editor.document.getLineNumber(it.offset) to it.renderer.text() })
  }
}
