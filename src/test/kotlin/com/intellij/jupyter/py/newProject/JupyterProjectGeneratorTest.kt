/*
 * Generates a project of type Jupyter with python.sdk set to the offline Python, then checks that
 * jupyter, pandas and matplotlib end up installed in the project's Python SDK.
 */
package com.intellij.jupyter.py.newProject

import com.intellij.idea.Launcher
import com.intellij.jupyter.py.TestProjects
import com.jetbrains.python.packaging.management.PythonPackageManager
import com.jetbrains.python.sdk.getPythonSdk
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JupyterProjectGeneratorTest {
  @Test
  fun `a new Jupyter project gets jupyter, pandas and matplotlib`(): Unit = TestProjects.withSettings("python.sdk" to TestProjects.offlinePython) {
    TestProjects.withProject { project, _ ->
      assertTrue(Launcher.generateProject(project, "Jupyter"))
      val manager = PythonPackageManager.forSdk(project, project.getPythonSdk()!!)
      // Reloads the package list before installedPackages is read.
      runBlocking { manager.reloadPackages() }
      // Other packages are filtered out, so only the three named ones are compared.
      assertEquals(setOf("jupyter", "pandas", "matplotlib"), manager.installedPackages.map { it.name }.filter { it in setOf("jupyter", "pandas", "matplotlib") }.toSet())
    }
  }
}
