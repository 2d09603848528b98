// Stand-in for the Jupyter core plug-in's inline values renderer: "name = value" of the names of a line.
package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.EditorMouseEvent

class JupyterInlineDebugRenderer(val values: List<Pair<String, String>>) : EditorCustomElementRenderer {
  val createTime: Long = System.currentTimeMillis()

  @Volatile
  var isHovered: Boolean = false
    private set

  override fun text(): String = values.joinToString("  ") { (name, value) -> "$name = $value" }

  fun onClick(inlay: Inlay<*>, event: EditorMouseEvent) = println("[inlay] ${text()}")
  fun onMouseMove(inlay: Inlay<*>, event: EditorMouseEvent) { isHovered = true }
  fun onMouseExit(inlay: Inlay<*>) { isHovered = false }
}
