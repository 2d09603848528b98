/*
 * Project-level editor mouse listener for debugger inlays in Jupyter notebooks. In ENTIRE_NOTEBOOK
 * mode, clicks and moves go to the base DebuggerInlayListener. Otherwise it handles only inlays
 * whose renderer is a JupyterInlineDebugRenderer, forwarding clicks, moves and exits to that
 * renderer. Clicks are ignored while inline values are switched off.
 */
package com.intellij.jupyter.py.variables.inline

import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import com.intellij.jupyter.core.editor.settings.JupyterShowInlineValuesSettingMode
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterInlineDebugRenderer
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.impl.inline.DebuggerInlayListener
import org.jetbrains.annotations.ApiStatus

@Service(Service.Level.PROJECT)
@ApiStatus.Internal
class JupyterDebuggerInlayListener(project: Project) : DebuggerInlayListener(project) {

  private val settings = JupyterDSSettings.getInstance()

  /**
   * The last inlay with a Jupyter renderer under the pointer, kept so it can be sent onMouseExit
   * when the pointer leaves it; null when there is none.
   */
  private var jupyterLastHoveredInlay: Inlay<*>? = null

  companion object {
    fun getInstance(project: Project): JupyterDebuggerInlayListener {
      return project.getService(JupyterDebuggerInlayListener::class.java)
    }
  }

  override fun mouseClicked(event: EditorMouseEvent) {
    if (!settings.showInlineValues) return
    if (settings.showInlineValuesMode == JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK) {
      super.mouseClicked(event)
      return
    }
    processClick(event)
  }

  private fun processClick(event: EditorMouseEvent) {
    // A click that was consumed elsewhere, is not on an inlay, or is on an inlay with another
    // renderer is left alone.
    if (event.isConsumed) return
    val inlay = event.inlay ?: return
    val renderer = inlay.renderer as? JupyterInlineDebugRenderer ?: return
    // Ignore clicks on inlays that were created just now
    if (System.currentTimeMillis() - renderer.createTime < 200) return
    // For a renderer created at 1000 ms, a click at 1150 ms is dropped because 150 is below 200,
    // while one at 1250 ms reaches onClick; consuming it keeps other handlers from acting on it.
    renderer.onClick(inlay, event)
    event.consume()
  }

  override fun mouseMoved(event: EditorMouseEvent) {
    // Unlike mouseClicked, this path does not check showInlineValues first.
    if (settings.showInlineValuesMode == JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK) {
      super.mouseMoved(event)
      return
    }
    val lastInlayValue = jupyterLastHoveredInlay
    // onMouseExit is sent only when the pointer has left the last inlay; staying on the same inlay
    // just sends another onMouseMove.
    if (lastInlayValue != null) {
      val renderer = lastInlayValue.renderer
      if (lastInlayValue != event.inlay && renderer is JupyterInlineDebugRenderer) {
        renderer.onMouseExit(lastInlayValue)
      }
    }
    jupyterLastHoveredInlay = null

    // Only an inlay with a Jupyter renderer is remembered, so the next move can send it an exit.
    val inlay = event.inlay
    if (inlay != null) {
      val inlayRenderer = inlay.renderer
      if (inlayRenderer is JupyterInlineDebugRenderer) {
        inlayRenderer.onMouseMove(inlay, event)
        jupyterLastHoveredInlay = inlay
      }
      else {
        jupyterLastHoveredInlay = null
      }
    }
  }
}
