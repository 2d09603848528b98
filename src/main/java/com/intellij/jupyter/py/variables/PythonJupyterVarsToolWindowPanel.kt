/*
 * Builds the Python variables panel for a notebook. It gets a frame accessor from
 * JupyterRuntimeEnvService and wraps it in a PyStackFrame to create the variables view. It then
 * adds a vertical toolbar with refresh and view-settings actions, plus a console toggle when a
 * console view is given. The inline callback from JupyterInlineService receives the current
 * variable list through PythonJupyterVarsManager after the view is built and after each refresh,
 * and receives an empty list when inline data is cleared.
 */
package com.intellij.jupyter.py.variables

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.variables.common.JupyterVarsToolWindowPanel
import com.intellij.jupyter.py.editor.completion.JupyterRuntimeEnvService
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleView
import com.intellij.jupyter.py.variables.inline.JupyterInlineCallback
import com.intellij.jupyter.py.variables.inline.JupyterInlineService
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.ClickListener
import com.intellij.ui.ListenerUtil
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.PyStackFrame
import com.jetbrains.python.debugger.PyStackFrameInfo
import com.jetbrains.python.debugger.PyVariableViewSettings
import java.awt.BorderLayout
import java.awt.event.MouseEvent

class PythonJupyterVarsToolWindowPanel(
  project: Project,
  notebookFile: BackedNotebookVirtualFile,
  private val consoleView: JupyterConsoleView?
) : JupyterVarsToolWindowPanel(project, notebookFile) {

  /**
   * Looked up from the project on every access rather than held in a field.
   */
  private val service: JupyterRuntimeEnvService get() = project.service()

  override fun initVariablesView() {
    // Fetched before the panel is cleared; when it is null, no inline values are pushed below.
    val frameVarsCallback = getInlineCallback(project, notebookFile)
    removeAll()

    // With no frame accessor for this file the method returns with the panel already emptied by
    // removeAll, so neither a view nor a toolbar is shown.
    val frameAccessor = service.getFrameAccessor(notebookFile.file) ?: return
    // Wraps the accessor in a PyStackFrame so the service can build a debugger-style variables
    // view on it.
    val stackFrame = PyStackFrame(
      project,
      frameAccessor,
      PyStackFrameInfo("", "", "", null),
      null
    )

    // Called before the new view replaces the old one and before a new click listener is attached
    // to it.
    removeClickListener()
    setVariablesView(service.createVariablesView(notebookFile.file, stackFrame))

    // Values the service already holds are sent to the inline callback at once, so inline hints
    // match the newly built view.
    service.getXValueChildrenList(notebookFile.file)?.let { values ->
      if (frameVarsCallback != null) {
        PythonJupyterVarsManager.callJupyterInlineCallback(project, notebookFile, values, frameVarsCallback)
      }
    }

    variablesView?.apply {
      // Registering the view as a child disposable ties its disposal to the panel's.
      Disposer.register(this@PythonJupyterVarsToolWindowPanel, this)
      add(panel, BorderLayout.CENTER)
      // Returning false leaves the click unhandled, so this listener only records usage and does
      // not block other click handling.
      clickListener = object : ClickListener() {
        override fun onClick(event: MouseEvent, clickCount: Int): Boolean {
          logViewUsage()
          return false
        }
      }
      ListenerUtil.addClickListener(panel, clickListener)
    }

    createActionToolbar(frameAccessor)
    // The panel's children were removed and re-added, so layout and painting must be redone.
    validate()
    repaint()
  }

  override fun onVariablesViewRebuilt() {
    // The !! throws a NullPointerException when variablesView is null.
    service.updateVariablesView(notebookFile.file, variablesView!!)
  }

  private fun getInlineCallback(project: Project, jupyterFile: BackedNotebookVirtualFile): JupyterInlineCallback? {
    return JupyterInlineService.getInstance(project).getInlineCallback(jupyterFile)
  }

  override fun clearInlineValuesData() {
    getInlineCallback(project, notebookFile)?.let {
      // Sending the empty list to the callback is how inline values are cleared.
      PythonJupyterVarsManager.callJupyterInlineCallback(project, notebookFile, XValueChildrenList.EMPTY, it)
    }
  }

  private fun createActionToolbar(frameAccessor: JupyterVarsFrameAccessor) {
    val toolbarActions = DefaultActionGroup()
    // The false argument makes the toolbar vertical, which fits its place on the west edge.
    val actionToolbar = ActionManager.getInstance().createActionToolbar(
      "PythonJupyterVarsToolWindowPanel",
      toolbarActions,
      false
    )
    // Actions on this toolbar take their data context from the panel.
    actionToolbar.setTargetComponent(this)
    add(actionToolbar.component, BorderLayout.WEST)

    toolbarActions.add(RefreshAction(this))
    // Passing true makes the group a popup: one gear button whose menu holds the simplified-view
    // toggle and the values policy choices.
    val settings = DefaultActionGroup(JupyterBundle.message("jupyter.toolbar.variables.settings.short.name"), true).apply {
      templatePresentation.icon = AllIcons.General.GearPlain
      add(PyVariableViewSettings.SimplifiedView(null))
      add(PyVariableViewSettings.VariablesPolicyGroup().apply {
        // Changing the values policy makes the frame accessor update how it loads values.
        addValuesPolicyListener { frameAccessor.updateLoadingPolicy() }
      })
    }
    toolbarActions.add(settings)

    consoleView?.let {
      val toggleConsoleAction = ToggleConsoleVisibilityAction(it)
      toolbarActions.add(toggleConsoleAction)
    }

    toolbar = actionToolbar.component
  }


  private class RefreshAction(val view: PythonJupyterVarsToolWindowPanel) : AnAction(
    JupyterBundle.message("jupyter.refresh.variables.title"),
    JupyterBundle.message("jupyter.refresh.variables.description"),
    AllIcons.Actions.Refresh
  ) {
    override fun actionPerformed(e: AnActionEvent) {
      // The refresh runs as a background task with progress, off the UI thread.
      ProgressManager.getInstance().run(
        object : Task.Backgroundable(
          e.project, JupyterBundle.message("jupyter.refresh.variables.description")
        ) {
          override fun run(indicator: ProgressIndicator) {
            val service = view.project.service<JupyterRuntimeEnvService>()
            // refreshEnv comes first, so the list read next holds refreshed values; the inline
            // callback is updated before the view is rebuilt last.
            service.refreshEnv(view.notebookFile)

            service.getXValueChildrenList(view.notebookFile.file)?.let { values ->
              view.getInlineCallback(view.project, view.notebookFile)?.also {
                PythonJupyterVarsManager.callJupyterInlineCallback(view.project, view.notebookFile, values, it)
              }
            }
            view.rebuildView()
          }
        }
      )
    }
  }

  private class ToggleConsoleVisibilityAction(private val consoleView: JupyterConsoleView) : AnAction(null, null, AllIcons.Debugger.Console) {

    /**
     * update reads only the console view's visibility flag, so it runs on a background thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun actionPerformed(e: AnActionEvent) {
      consoleView.setConsoleVisibility(consoleView.isConsoleVisible.not())
    }

    override fun update(e: AnActionEvent) {
      // The text names the effect of the next click: hide while the console is visible, show while
      // it is hidden.
      if (consoleView.isConsoleVisible) {
        e.presentation.setText(JupyterBundle.message("jupyter.toggle.console.hide.title"))
      }
      else {
        e.presentation.setText(JupyterBundle.message("jupyter.toggle.console.show.title"))
      }
    }
  }
}
