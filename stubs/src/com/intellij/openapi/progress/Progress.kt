// Stand-in for IntelliJ Platform's progress: indicators, and background tasks run in the application's scope.
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

interface ProgressIndicator {
  var text: String?
}

open class EmptyProgressIndicator : ProgressIndicator {
  override var text: String? = null
}

abstract class Task(val project: Project?, val title: String) {
  abstract fun run(indicator: ProgressIndicator)

  abstract class Backgroundable(project: Project?, title: String) : Task(project, title)
}

class ProgressManager private constructor() {
  /**
   * Always null here, even inside a running task, whereas the platform gives that task's
   * indicator.
   */
  val progressIndicator: ProgressIndicator? get() = null

  fun run(task: Task) {
    println("[progress] ${task.title}")
    ApplicationManager.getApplication().coroutineScope.launch(Dispatchers.IO) { task.run(EmptyProgressIndicator()) }
  }

  companion object {
    private val instance = ProgressManager()

    @JvmStatic
    fun getInstance(): ProgressManager = instance
  }
}
