// Stand-in for IntelliJ Platform's console builders.
package com.intellij.execution.filters

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project

class TextConsoleBuilder(private val project: Project) {
  /**
   * The project goes unused; each read builds a new console named console.
   */
  val console: ConsoleView get() = ConsoleView("console")
}

class TextConsoleBuilderFactory private constructor() {
  fun createBuilder(project: Project): TextConsoleBuilder = TextConsoleBuilder(project)

  companion object {
    private val instance = TextConsoleBuilderFactory()

    @JvmStatic
    fun getInstance(): TextConsoleBuilderFactory = instance
  }
}
