// Stand-in for IntelliJ Platform's inline debugger values: their renderer, and the listener of mouse events on them.
package com.intellij.xdebugger.impl.inline

import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.project.Project

abstract class InlineDebugRenderer : EditorCustomElementRenderer

open class DebuggerInlayListener(val project: Project) {
  @Volatile
  var isListening: Boolean = false
    private set

  /**
   * This only sets the flag, so no editor events reach this listener, unlike the platform.
   */
  fun startListening() { isListening = true }

  open fun mouseClicked(event: EditorMouseEvent) {}
  open fun mouseMoved(event: EditorMouseEvent) {}
}
