// Stand-in for IntelliJ Platform's background progress: prints the title and runs the work.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * cancellable is ignored here.
 */
suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellable: Boolean = true, action: suspend CoroutineScope.() -> T): T {
  println("[progress] $title")
  return coroutineScope(action)
}
