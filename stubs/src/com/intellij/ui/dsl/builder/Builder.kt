// Stand-in for IntelliJ Platform's Kotlin UI DSL: rows of labelled cells in plain Swing, text and items bound to properties.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import java.awt.event.ActionEvent
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JTextField
import javax.swing.ListCellRenderer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

interface Align
enum class AlignX : Align { LEFT, CENTER, RIGHT, FILL }
enum class AlignY : Align { TOP, CENTER, BOTTOM, FILL }
operator fun AlignX.plus(other: AlignY): Align = this
enum class TopGap { NONE, SMALL, MEDIUM }
enum class BottomGap { NONE, SMALL, MEDIUM }

class Cell<T : JComponent>(val component: T) {
  /**
   * Alignment, width groups and resizable columns return the cell unchanged, so only the box
   * layout sizes components, unlike the platform's grid.
   */
  fun align(align: Align): Cell<T> = this
  fun widthGroup(group: String): Cell<T> = this
  fun resizableColumn(): Cell<T> = this
}

class Row internal constructor(label: String?) {
  internal val panel = JPanel().also { it.layout = BoxLayout(it, BoxLayout.X_AXIS) }
  private var pendingLabel: JLabel? = null

  init {
    label?.let { label(it) }
  }

  fun <T : JComponent> cell(component: T): Cell<T> {
    pendingLabel?.takeIf { component !is JLabel }?.let { it.labelFor = component; pendingLabel = null }
    if (component is JLabel) pendingLabel = component
    panel.add(component)
    return Cell(component)
  }

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))
  fun textField(): Cell<JTextField> = cell(JTextField())
  /**
   * This is a plain field here, with no expand button.
   */
  fun expandableTextField(): Cell<JTextField> = cell(JTextField())
  fun passwordField(): Cell<JPasswordField> = cell(JPasswordField())
  fun button(text: String, action: (ActionEvent) -> Unit): Cell<JButton> = cell(JButton(text).also { it.addActionListener(action) })
  fun <T> comboBox(items: Collection<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>> =
    cell(ComboBox<T>().also { box -> items.forEach { box.addItem(it) }; renderer?.let { box.renderer = it } })

  /**
   * Gaps are ignored here; rows are stacked with no space added between them.
   */
  fun topGap(gap: TopGap): Row = this
  fun bottomGap(gap: BottomGap): Row = this
}

class Panel internal constructor(internal val dialogPanel: DialogPanel) {
  fun row(label: String? = null, init: Row.() -> Unit): Row = Row(label).apply(init).also { dialogPanel.add(it.panel) }
}

fun panel(init: Panel.() -> Unit): DialogPanel =
  DialogPanel().also { it.layout = BoxLayout(it, BoxLayout.Y_AXIS); Panel(it).init() }

fun <T : JTextComponent> Cell<T>.bindText(property: ObservableMutableProperty<String>): Cell<T> {
  component.text = property.get()
  component.document.addDocumentListener(object : DocumentListener {
    override fun insertUpdate(e: DocumentEvent) = property.set(component.text)
    override fun removeUpdate(e: DocumentEvent) = property.set(component.text)
    override fun changedUpdate(e: DocumentEvent) = property.set(component.text)
  })
  property.afterChange { if (component.text != it) component.text = it }
  return this
}

fun <T, C : ComboBox<T>> Cell<C>.bindItem(property: ObservableMutableProperty<T?>): Cell<C> {
  component.selectedItem = property.get()
  @Suppress("UNCHECKED_CAST")
  component.addActionListener { property.set(component.selectedItem as T?) }
  return this
}
