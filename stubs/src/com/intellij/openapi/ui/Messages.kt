// Stand-in for IntelliJ Platform's message dialogs: Swing under a display; headless they print and answer from -Didea.dialog.answer.
package com.intellij.openapi.ui

import com.intellij.icons.NamedIcon
import com.intellij.openapi.project.Project
import java.awt.GraphicsEnvironment
import javax.swing.Icon
import javax.swing.JOptionPane

/** Answers of headless dialogs: the comma-separated values of -Didea.dialog.answer, one per dialog, the last one repeated. */
object DialogAnswers {
  private var next = 0
  private var setting: String? = null

  val isHeadless: Boolean get() = GraphicsEnvironment.isHeadless()

  @Synchronized
  fun next(): String? {
    val value = System.getProperty("idea.dialog.answer")
    if (value != setting) next = 0.also { setting = value }
    val answers = value?.split(',') ?: return null
    return answers[minOf(next++, answers.size - 1)]
  }

  /** Prints a dialog and returns the index of the chosen option: OK is the first, CANCEL the last, or a number. */
  fun choose(title: String?, message: String?, options: List<String>, default: Int): Int {
    println("[dialog] $title: $message ${options.joinToString("/", "[", "]")}")
    val index = when (val answer = next()) {
      null -> default
      "OK", "YES" -> 0
      "CANCEL", "NO" -> options.size - 1
      else -> answer.toIntOrNull() ?: default
    }
    println("[dialog] answered: ${options.getOrNull(index)}")
    return index
  }
}

object Messages {
  const val OK = 0
  const val YES = 0
  const val NO = 1
  const val CANCEL = 2

  @JvmStatic fun getOkButton() = "OK"
  @JvmStatic fun getCancelButton() = "Cancel"
  @JvmStatic fun getQuestionIcon(): Icon = NamedIcon("Question")
  @JvmStatic fun getInformationIcon(): Icon = NamedIcon("Information")
  @JvmStatic fun getErrorIcon(): Icon = NamedIcon("Error")

  @JvmStatic
  fun showDialog(project: Project?, message: String?, title: String?, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int {
    if (DialogAnswers.isHeadless) return DialogAnswers.choose(title, message, options.toList(), defaultOptionIndex)
    return JOptionPane.showOptionDialog(null, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, icon, options, options.getOrNull(defaultOptionIndex))
  }

  @JvmStatic
  fun showOkCancelDialog(project: Project?, message: String?, title: String?, okText: String, cancelText: String, icon: Icon?): Int =
    if (showDialog(project, message, title, arrayOf(okText, cancelText), 0, icon) == 0) OK else CANCEL

  @JvmStatic
  fun showInfoMessage(project: Project?, message: String?, title: String?) {
    showDialog(project, message, title, arrayOf(getOkButton()), 0, getInformationIcon())
  }

  @JvmStatic
  fun showErrorDialog(project: Project?, message: String?, title: String?) {
    showDialog(project, message, title, arrayOf(getOkButton()), 0, getErrorIcon())
  }

  @JvmStatic
  fun showInputDialog(project: Project?, message: String?, title: String?, icon: Icon?): String? {
    // The icon argument is unused and Swing's own question icon is shown instead, unlike the
    // platform, which shows the given icon.
    if (!DialogAnswers.isHeadless) return JOptionPane.showInputDialog(null, message, title, JOptionPane.QUESTION_MESSAGE)
    println("[dialog] $title: $message")
    return DialogAnswers.next().also { println("[dialog] answered: $it") }
  }
}
