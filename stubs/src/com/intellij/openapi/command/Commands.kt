// Stand-in for IntelliJ Platform's commands: changes of documents, run at once.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class WriteCommandAction private constructor(private val project: Project?) {
  private var name: String? = null

  fun withName(name: String?): WriteCommandAction = apply { this.name = name }

  /**
   * Runs at once, with no command or undo entry recorded as the platform records one.
   */
  fun <E : Throwable> run(action: () -> Unit) = action()

  companion object {
    @JvmStatic
    fun writeCommandAction(project: Project?, vararg files: PsiFile?): WriteCommandAction = WriteCommandAction(project)
  }
}

class CommandProcessor private constructor() {
  fun runUndoTransparentAction(action: Runnable) = action.run()

  companion object {
    private val instance = CommandProcessor()

    @JvmStatic
    fun getInstance(): CommandProcessor = instance
  }
}
