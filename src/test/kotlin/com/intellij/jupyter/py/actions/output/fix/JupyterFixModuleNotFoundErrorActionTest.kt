package com.intellij.jupyter.py.actions.output.fix

import com.intellij.idea.Launcher
import com.intellij.jupyter.py.TestProjects
import com.intellij.openapi.project.Project
import com.jetbrains.python.packaging.management.PythonPackageManager
import com.jetbrains.python.sdk.getPythonSdk
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Tests the ModuleNotFoundError action on a notebook whose three code cells carry stored error
 * outputs: yaml missing, sklearn.linear_model missing, and a NameError. fix selects one cell, runs
 * the action, and returns whether it was performed plus what it printed. offlinePython lets pip
 * install only the local wheels, so pyyaml installs and scikit-learn does not.
 */
class JupyterFixModuleNotFoundErrorActionTest {
  /**
   * Cell indexes 0, 1 and 2 follow the order of this list.
   */
  private val notebook = """{"cells": [${
    listOf("ModuleNotFoundError" to "No module named 'yaml'", "ModuleNotFoundError" to "No module named 'sklearn.linear_model'", "NameError" to "name 'z' is not defined")
      .joinToString(",") { (ename, evalue) ->
        """{"cell_type":"code","execution_count":1,"metadata":{},"source":"import it","outputs":[{"output_type":"error","ename":"$ename","evalue":"$evalue","traceback":[]}]}"""
      }
  }], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}"""

  private fun fix(project: Project, cell: Int): Pair<Boolean, String> {
    val file = Launcher.file(project, "err.ipynb")
    var performed = false
    val out = TestProjects.captureOut {
      performed = Launcher.perform(project, "JupyterFixModuleNotFoundErrorAction", listOf(file), Launcher.selection(project, file, cell, 0))
    }
    return performed to out
  }

  @Test
  fun `the package of a missing module is installed in the notebook's interpreter`(): Unit = TestProjects.withSettings("python.sdk" to TestProjects.offlinePython) {
    TestProjects.withProject(mapOf("err.ipynb" to notebook)) { project, _ ->
      val (performed, out) = fix(project, 0)
      assertTrue(performed && out.contains("(Install package pyyaml)"), out)
      val manager = PythonPackageManager.forSdk(project, project.getPythonSdk()!!)
      // Packages are reloaded first, so the list checked next includes what the action installed.
      runBlocking { manager.reloadPackages() }
      assertTrue(manager.installedPackages.any { it.name == "pyyaml" })
    }
  }

  @Test
  fun `the top module's package is offered, a failed install is notified, other errors offer nothing`(): Unit =
    TestProjects.withSettings("python.sdk" to TestProjects.offlinePython) {
      TestProjects.withProject(mapOf("err.ipynb" to notebook)) { project, _ ->
        val (performed, out) = fix(project, 1)
        // The module's top part, sklearn, maps to the package scikit-learn, which has no local
        // wheel, so pip fails and the failure is reported; cell 2's NameError offers no action.
        assertTrue(performed && out.contains("(Install package scikit-learn)") && out.contains("ERROR: pip install scikit-learn failed"), out)
        assertEquals(false, fix(project, 2).first)
      }
    }

  @Test
  fun `without an interpreter nothing is offered`(): Unit = TestProjects.withSettings("python.sdk" to "") {
    // With an empty python.sdk, even the yaml cell offers nothing.
    TestProjects.withProject(mapOf("err.ipynb" to notebook)) { project, _ -> assertFalse(fix(project, 0).first) }
  }
}
