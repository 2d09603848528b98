// Stand-in for IntelliJ Platform's contents: the tabs of a tool window.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

class Content internal constructor(val component: JComponent, private var name: String?) : Disposable {
  val displayName: String? get() = name

  fun setDisplayName(name: String?) { this.name = name }

  override fun dispose() {}
}

class ContentFactory private constructor() {
  fun createContent(component: JComponent, displayName: String?, isLockable: Boolean): Content = Content(component, displayName)

  companion object {
    private val instance = ContentFactory()

    @JvmStatic
    fun getInstance(): ContentFactory = instance
  }
}

class ContentManager {
  val contents = CopyOnWriteArrayList<Content>()
  var selectedContent: Content? = null
    private set

  fun addContent(content: Content) {
    contents += content
    println("[tool window] tab ${content.displayName}")
  }

  /**
   * The dispose flag is ignored and selectedContent is not cleared; the platform disposes the
   * content when the flag is true.
   */
  fun removeContent(content: Content, dispose: Boolean) {
    contents -= content
  }

  fun setSelectedContent(content: Content) {
    selectedContent = content
  }
}
