// Stand-in for IntelliJ Platform's click listeners of components.
package com.intellij.ui

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent

abstract class ClickListener {
  abstract fun onClick(event: MouseEvent, clickCount: Int): Boolean

  internal val mouseListener = object : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
      // The returned value is ignored here; the platform consumes the event when onClick returns
      // true.
      onClick(e, e.clickCount)
    }
  }
}

object ListenerUtil {
  @JvmStatic
  fun addClickListener(component: JComponent, listener: ClickListener?) = listener?.let { component.addMouseListener(it.mouseListener) }

  @JvmStatic
  fun removeClickListener(component: JComponent, listener: ClickListener) = component.removeMouseListener(listener.mouseListener)
}

class JBSplitter(vertical: Boolean, proportion: Float) : javax.swing.JSplitPane(if (vertical) VERTICAL_SPLIT else HORIZONTAL_SPLIT) {
  var showDividerControls: Boolean = false
  fun setFirstComponent(component: JComponent?) { leftComponent = component }
  fun setSecondComponent(component: JComponent?) { rightComponent = component }
  fun setHonorComponentsMinimumSize(value: Boolean) {}
}
