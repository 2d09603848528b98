// Stand-in for the Jupyter core plug-in's lifetimes: coroutine scopes of the application and of a project, disposed with them.
package com.intellij.jupyter.core.core.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext

class NotebookDisposable private constructor(owner: ComponentManagerImpl) : CoroutineScope, Disposable {
  override val coroutineContext: CoroutineContext = owner.coroutineScope.coroutineContext

  override fun dispose() {}

  companion object {
    private val KEY = Key.create<NotebookDisposable>("NotebookDisposable")

    private fun of(owner: ComponentManagerImpl): NotebookDisposable = synchronized(owner) {
      owner.getUserData(KEY) ?: NotebookDisposable(owner).also {
        owner.putUserData(KEY, it)
        Disposer.register(owner, it)
      }
    }

    @JvmStatic
    val forApp: NotebookDisposable get() = of(ApplicationManager.getApplication())

    @JvmStatic
    fun forProject(project: Project): NotebookDisposable = of(project)
  }
}
