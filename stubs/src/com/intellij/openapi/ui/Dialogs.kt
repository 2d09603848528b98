// Stand-in for IntelliJ Platform's dialogs: Swing under a display; headless they print their fields and take the answers of
// -Didea.dialog.answer in turn: "Label=text" types into the field of that label, "click:Text" presses a button, "select:N" picks
// the N-th item of the first list or combo box, then OK or CANCEL closes the dialog.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.ListCellRenderer
import javax.swing.text.JTextComponent

open class DialogPanel : JPanel() {
  /**
   * apply, reset and isModified do nothing here, whereas the platform's panel writes its bound
   * properties, reloads them and compares them.
   */
  fun apply() {}
  fun reset() {}
  fun isModified(): Boolean = false
}

class ComboBox<T> : JComboBox<T>()

object HeadlessDialogs {
  private fun components(root: Component): List<Component> =
    listOf(root) + ((root as? Container)?.components?.flatMap { components(it) } ?: emptyList())

  /** What a person sees of [root]: labels, fields with their text, lists with their items, buttons. */
  fun describe(root: Component): String = components(root).filter { it.isVisible }.mapNotNull { c ->
    when (c) {
      is JLabel -> c.text?.takeIf { it.isNotBlank() }
      is JTextComponent -> "[${c.text}]"
      is JList<*> -> (0 until c.model.size).joinToString(" | ", "{", "}") { i -> (if (i == c.selectedIndex) "*" else "") + rendered(c.cellRenderer, c.model.getElementAt(i)) }
      is JComboBox<*> -> (0 until c.itemCount).joinToString(" | ", "{", "}") { i -> (if (i == c.selectedIndex) "*" else "") + rendered(c.renderer, c.getItemAt(i)) }
      is AbstractButton -> c.text?.takeIf { it.isNotBlank() }?.let { "($it)" }
      is javax.swing.JTree -> (c.model.root as javax.swing.tree.DefaultMutableTreeNode).preorderEnumeration().toList().drop(1)
        .joinToString(" | ", "{", "}") { "  ".repeat((it as javax.swing.tree.DefaultMutableTreeNode).level - 1) + it.userObject }
      else -> null
    }
  }.joinToString(" ")

  @Suppress("UNCHECKED_CAST")
  private fun rendered(renderer: ListCellRenderer<*>, item: Any?): String =
    ((renderer as ListCellRenderer<Any?>).getListCellRendererComponent(JList(), item, 0, false, false) as? JLabel)?.text ?: item.toString()

  /** Shows [content] and returns whether it was closed with OK. */
  fun show(title: String?, content: JComponent): Boolean {
    if (!DialogAnswers.isHeadless) {
      return JOptionPane.showConfirmDialog(null, content, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION
    }
    while (true) {
      println("[dialog] $title: ${describe(content)}")
      val answer = DialogAnswers.next() ?: "OK"
      println("[dialog] answered: $answer")
      val all = components(content)
      when {
        answer == "OK" -> return true
        answer == "CANCEL" -> return false
        answer.startsWith("click:") -> {
          all.filterIsInstance<AbstractButton>().first { it.text == answer.removePrefix("click:") }.doClick()
          ApplicationManager.getApplication().waitForBackgroundWork()
        }
        answer.startsWith("select:") -> answer.removePrefix("select:").toInt().let { i ->
          all.firstNotNullOf { (it as? JList<*>)?.apply { selectedIndex = i } ?: (it as? JComboBox<*>)?.apply { selectedIndex = i } }
        }
        '=' in answer -> {
          val label = all.filterIsInstance<JLabel>().first { it.labelFor != null && it.text?.trimEnd(':') == answer.substringBefore('=').trimEnd(':') }
          (label.labelFor as JTextComponent).text = answer.substringAfter('=')
        }
        else -> error("Cannot answer $answer")
      }
    }
  }
}

open class DialogBuilder {
  private var title: String? = null
  private var center: JComponent? = null
  private val disposable = Disposer.newDisposable()

  /**
   * Both do nothing here, because show always offers OK and Cancel, whichever actions were added.
   */
  fun addOkAction() {}
  fun addCancelAction() {}
  fun addDisposable(child: Disposable) = Disposer.register(disposable, child)
  fun title(title: String) { this.title = title }
  fun centerPanel(panel: JComponent) { center = panel }

  fun showAndGet(): Boolean = try {
    HeadlessDialogs.show(title, center ?: JPanel())
  }
  finally {
    Disposer.dispose(disposable)
  }
}
