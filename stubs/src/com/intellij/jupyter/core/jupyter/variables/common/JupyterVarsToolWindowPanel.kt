// Stand-in for the Jupyter core plug-in's variables panel of a notebook, and the providers that plug-ins register for it.
package com.intellij.jupyter.core.jupyter.variables.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.ui.ClickListener
import com.intellij.ui.ListenerUtil
import com.intellij.xdebugger.impl.frame.XStandaloneVariablesView

abstract class JupyterVarsToolWindowPanel(val project: Project, val notebookFile: BackedNotebookVirtualFile) : SimpleToolWindowPanel(false, true), Disposable {
  var variablesView: XStandaloneVariablesView? = null
    private set
  protected var clickListener: ClickListener? = null

  abstract fun initVariablesView()
  abstract fun onVariablesViewRebuilt()
  abstract fun clearInlineValuesData()

  fun setVariablesView(view: XStandaloneVariablesView?) {
    variablesView = view
  }

  fun removeClickListener() {
    val view = variablesView ?: return
    clickListener?.let { ListenerUtil.removeClickListener(view.panel, it) }
  }

  /**
   * This stub logs nothing.
   */
  fun logViewUsage() {}

  /** Shows the variables anew: the view is made when there is none yet. */
  fun rebuildView() {
    val view = variablesView ?: return initVariablesView()
    view.rebuildView()
    onVariablesViewRebuilt()
  }

  override fun dispose() = clearInlineValuesData()
}

interface NotebookVarsToolWindowPanelProvider {
  fun createPanel(project: Project, notebookFile: BackedNotebookVirtualFile): JupyterVarsToolWindowPanel?

  companion object {
    private val EP = ExtensionPointName.create<NotebookVarsToolWindowPanelProvider>("org.jetbrains.plugins.notebooks.notebookVarsToolWindowPanelProvider")

    @JvmStatic
    fun getAvailableToolWindowPanel(project: Project, notebookFile: BackedNotebookVirtualFile): JupyterVarsToolWindowPanel =
      EP.extensionList.firstNotNullOf { it.createPanel(project, notebookFile) }
  }
}
