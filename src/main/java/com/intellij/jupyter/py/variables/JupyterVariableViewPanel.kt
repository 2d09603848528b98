/*
 * Shows, in a tool-window panel, the variables of the notebook in the selected editor, or a
 * centered message when there is none to show. Editor selection changes, cell execution starts and
 * runtime environment updates arrive over the project message bus and either rebuild the current
 * variables panel or swap the content. The content is the shared state: it is either a
 * JupyterVarsToolWindowPanel or a JLabel, and the handlers check its type to choose what to do.
 * For managed server runtimes, a server state listener puts the message back when that server
 * finishes.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookOfflineSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.ManagedJupyterServerNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.editor.completion.JupyterRuntimeProcessListener
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStateListener
import com.intellij.jupyter.core.jupyter.variables.common.JupyterVarsToolWindowPanel
import com.intellij.jupyter.core.jupyter.variables.common.NotebookVarsToolWindowPanelProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.frame.XValueChildrenList
import org.jetbrains.annotations.Nls
import javax.swing.JLabel
import javax.swing.SwingConstants

internal class JupyterVariableViewPanel(val project: Project) : SimpleToolWindowPanel(false, true), FileEditorManagerListener, JupyterCellExecutionListener, JupyterRuntimeProcessListener, Disposable {

    init {
        // Each connection is tied to this panel as its Disposable, so all three subscriptions end
        // when the panel is disposed.
        project.messageBus.connect(this).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, this)
        project.messageBus.connect(this).subscribe(JupyterCellExecutionListener.TOPIC, this)
        project.messageBus.connect(this).subscribe(JupyterRuntimeProcessListener.TOPIC, this)
        // Builds the view at once so the panel matches the editor that is selected when it is
        // created.
        initVariableView()
    }

    /**
     * The old variables panel is disposed before a new one is built. A message label needs no
     * disposing, so the safe cast skips it.
     */
    override fun selectionChanged(event: FileEditorManagerEvent) {
        (content as? JupyterVarsToolWindowPanel)?.let {
            Disposer.dispose(it)
        }
        initVariableView()
    }

    private fun initVariableView() {
        // A null from either step means the selected editor holds no notebook file, so the
        // non-notebook message is shown.
        val file = getCurrentFile()?.let {
            BackedNotebookVirtualFile.takeIfBacked(it)
        }
        if (file != null) {
            // A null runtime means the notebook has no session yet, so the "run notebook" message
            // is shown instead of variables.
            val jupyterSettings = JupyterRuntimeService.getInstance(project).getRuntime(file.file)
            if (jupyterSettings != null) {
                addServerStateListener(file.file)
                val panel = NotebookVarsToolWindowPanelProvider.getAvailableToolWindowPanel(project, file)
                panel.rebuildView()
                // Removes the previous label or panel before the new panel becomes the content.
                removeAll()
                setContent(panel)
            } else {
                showMessageRunNotebookToSeeVariables()
            }
        }
        else {
            showMessageForNonNotebookFiles()
        }
    }

    /**
     * Called when the managed server of the shown file finishes. It puts the "run notebook"
     * message back in place of the variables.
     */
    private fun clearVariables() {
        showMessageRunNotebookToSeeVariables()
    }

    private fun showMessage(@Nls message: String) {
        removeAll()
        val label = JLabel(message)
        label.horizontalAlignment = SwingConstants.CENTER
        label.verticalAlignment = SwingConstants.CENTER

        setContent(label)
    }

    private fun showMessageRunNotebookToSeeVariables() {
        showMessage(JupyterBundle.message("jupyter.variables.no.jupyter.session.for.file"))
    }

    private fun showMessageForNonNotebookFiles() {
        showMessage(JupyterBundle.message("jupyter.variables.view.not.a.notebook.file"))
    }

    private fun addServerStateListener(file: VirtualFile) {
        val settings = JupyterRuntimeService.getInstance(project).getRuntime(file)
        // Offline and plain session settings return without registering anything. Only managed
        // server settings get a state listener.
        when (settings) {
            is JupyterNotebookOfflineSettings -> return
            is JupyterNotebookSessionSettings -> return
            is ManagedJupyterServerNotebookSessionSettings -> {
                val jupyterServerExecution = settings.jupyterServerExecution
                // Clear the view when the managed server of the shown file stops
                jupyterServerExecution.addStateListener(object : JupyterServerStateListener {
                    override fun stateChanged(newState: JupyterServerState) {
                        // Ignores state changes for notebooks other than the one now selected, so
                        // a server stopping in the background does not wipe the shown variables.
                        if (file != getCurrentFile()) return
                        when(newState) {
                            is JupyterServerFinished -> {
                                // The content change is posted to the UI thread, because state
                                // changes may be reported from another thread.
                                invokeLater(ModalityState.defaultModalityState()) {
                                    clearVariables()
                                }
                            }
                        }
                    }
                })
            }
            null -> return
        }
    }

    /**
     * Does nothing while a message label is shown; only an existing variables panel is rebuilt,
     * and its toolbar is then cleared.
     */
    private fun refreshVariablesView() {
        (content as? JupyterVarsToolWindowPanel)?.let {
            it.rebuildView()
            if (it.toolbar != null) {
                it.toolbar = null
            }
        }
    }

    private fun getCurrentFile(): VirtualFile? {
        // Returns null once the project is disposed, so late callbacks do not query the editor
        // manager.
        if (project.isDisposed) {
            return null
        }

        // Any selected editor that is not a JupyterFileEditor, or no editor at all, yields null.
        val fileEditor = FileEditorManager.getInstance(project)?.selectedEditor as? JupyterFileEditor ?: return null
        return fileEditor.notebookFile
    }

    override fun dispose() {}

    /**
     * Blocks the caller until the UI thread has checked the content. A message label is replaced
     * by a full view build, which covers the first run that creates a session, while an existing
     * variables panel is kept as it is.
     */
    override fun executionStarted(task: JupyterExecutionTask) {
        invokeAndWaitIfNeeded {
            val content = content
            if (content is JupyterVarsToolWindowPanel) return@invokeAndWaitIfNeeded
            initVariableView()
        }
    }

    /**
     * The file and values passed in are not used; the currently shown variables panel is rebuilt
     * in their place.
     */
    override fun notebookSessionEnvironmentUpdated(virtualFile: VirtualFile, values: XValueChildrenList?) {
        invokeAndWaitIfNeeded {
            refreshVariablesView()
        }
    }
}
