// Stand-in for IntelliJ Platform's list renderer: a label filled by a function of the item.
package com.intellij.ui

import java.awt.Component
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer

abstract class SimpleListCellRenderer<T> : JLabel(), ListCellRenderer<T> {
  abstract fun customize(list: JList<out T>, value: T, index: Int, selected: Boolean, hasFocus: Boolean)

  /**
   * Selection and focus change no colours here, whereas the platform renderer paints selected rows
   * highlighted.
   */
  override fun getListCellRendererComponent(list: JList<out T>, value: T, index: Int, selected: Boolean, hasFocus: Boolean): Component =
    apply { customize(list, value, index, selected, hasFocus) }

  fun interface Customizer<T> {
    fun customize(label: JLabel, value: T, index: Int)
  }

  companion object {
    @JvmStatic
    fun <T> create(customizer: Customizer<in T>): SimpleListCellRenderer<T> = object : SimpleListCellRenderer<T>() {
      override fun customize(list: JList<out T>, value: T, index: Int, selected: Boolean, hasFocus: Boolean) = customizer.customize(this, value, index)
    }
  }
}
