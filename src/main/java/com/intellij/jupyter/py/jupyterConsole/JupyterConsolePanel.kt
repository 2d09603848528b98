/*
 * Builds the Swing panel of a console tab: a vertical toolbar on the west edge holds the execute
 * action, and the console's main panel fills the center.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.icons.AllIcons
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The tab of a Jupyter console: its toolbar and its main panel.
 */
class JupyterConsolePanel(private val consoleView: JupyterConsoleView) : JPanel(BorderLayout()), Disposable {
  /**
   * Set only by createContent; reading it before that call throws.
   */
  lateinit var content: Content
    private set

  /**
   * The false makes the toolbar vertical.
   */
  private val actionToolbar = ActionManager.getInstance().createActionToolbar("JupyterConsole", DefaultActionGroup(listOf(ExecuteAction(consoleView))), false)

  init {
    // Points the toolbar at this panel, so its action gets its data context from the console's
    // tab.
    actionToolbar.setTargetComponent(this)
    add(actionToolbar.component, BorderLayout.WEST)
  }

  fun setMainPanel(panel: JComponent) = add(panel, BorderLayout.CENTER)

  /**
   * Wraps the panel in a tab named by the console's title and keeps it in content.
   */
  fun createContent(): Content = ContentFactory.getInstance().createContent(this, consoleView.title, false).also { content = it }

  fun toggleToolbarVisibility(visible: Boolean) {
    actionToolbar.component.isVisible = visible
  }

  /**
   * Nothing to release here.
   */
  override fun dispose() {}

  /** Runs the code typed in the console. */
  class ExecuteAction(private val consoleView: JupyterConsoleView) :
    DumbAwareAction(JupyterPyBundle.message("console.execute.action"), null, AllIcons.Actions.Execute) {
    /**
     * Runs the same path as the console's own execute handling, so an empty or blank input does
     * nothing.
     */
    override fun actionPerformed(e: AnActionEvent) = consoleView.myJupyterConsoleActionHandler.runExecuteAction()
  }
}
