/*
 * Paints inline Python variable values into the notebook editor of one backed notebook file,
 * repainting when the debugger refreshes a stack frame, when the document is edited, when the
 * caret changes line or when the inline-values settings change. Each of these paths ends in
 * addLineMarkers. On the UI thread, it removes existing after-line-end debug inlays and then,
 * unless the unpaid licence applies, walks the Jupyter Python PSI with JupyterInlineValueVisitor,
 * using the current frameValues. The listeners are attached to one editor at a time, and
 * updateEditor removes the previous caret listener and settings connection before it attaches new
 * ones.
 */
package com.intellij.jupyter.py.variables.inline

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import com.intellij.jupyter.core.editor.settings.JupyterDSSettingsChangeListener
import com.intellij.jupyter.core.editor.settings.JupyterShowInlineValuesSettingMode
import com.intellij.jupyter.core.editor.settings.JUPYTER_DS_SETTINGS_TOPIC
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterInlineDebugRenderer
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.premium.JupyterLicence
import com.intellij.jupyter.py.editor.completion.JupyterRuntimeEnvService
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.messages.MessageBusConnection
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.impl.inline.InlineDebugRenderer
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner
import com.jetbrains.python.debugger.PyStackFrame

internal class JupyterInlinePainter(private val project: Project, private val notebookFile: BackedNotebookVirtualFile) : JupyterInlineCallback, PyStackFrame.PyStackFrameRefreshedListener, Disposable {
  /**
   * Replaced as a whole by frameChanged; until the first frame arrives it carries a null scope
   * owner.
   */
  private var frameValues = JupyterFrameValues(null)
  private val originalFile: VirtualFile = notebookFile.originFile
  private val session = JupyterNotebookSession(project, notebookFile.file)
  private val settings = JupyterDSSettings.getInstance()
  /**
   * The listener and connection fields are kept so that re-registration and dispose can detach
   * them again.
   */
  private var documentListener: DocumentListener? = null
  private var caretListener: CaretListener? = null
  private var connection: MessageBusConnection? = null
  private var settingsConnection: MessageBusConnection? = null

  /**
   * The stack-frame connection is parented to the notebook project disposable rather than to this
   * painter, so dispose disconnects it explicitly. If no editor is open yet, the editor listeners
   * are attached later through updateEditor.
   */
  init {
    JupyterDebuggerInlayListener.getInstance(project).startListening()
    val busConnection = ApplicationManager.getApplication().messageBus.connect(JupyterInlineService.getDisposableTarget(project))
    busConnection.subscribe(PyStackFrame.TOPIC, this)
    connection = busConnection
    JupyterHelper.getJupyterEditorByOriginalVirtualFile(originalFile)?.let {
      registerInEditor(it)
      initSettingsListener(it)
      addCaretListener(it)
    }
  }

  /**
   * Deferred to the UI thread. Clearing runs before the licence check, so stale values disappear
   * even when nothing new is painted.
   */
  private fun addLineMarkers(editor: EditorImpl) {
    ApplicationManager.getApplication().invokeLater {
      if (project.isDisposed) return@invokeLater
      clearInlayValues(editor)
      if(JupyterLicence.isUnpaidVersion()) return@invokeLater

      getPythonJupyterPsiFile(project, originalFile)?.accept(JupyterInlineValueVisitor(editor, frameValues, session))
    }
  }

  /**
   * Disposes only after-line-end inlays of the two debug renderer classes across the whole
   * document (offset 0 to textLength); other inlays stay.
   */
  private fun clearInlayValues(editor: Editor) {
    val inlineRendererClasses = listOf(InlineDebugRenderer::class.java, JupyterInlineDebugRenderer::class.java)

    for (inlineRendererClass in inlineRendererClasses) {
      editor.inlayModel.getAfterLineEndElementsInRange(0, editor.document.textLength, inlineRendererClass)
        .forEach { Disposer.dispose(it) }
    }
  }

  /**
   * Only an EditorImpl gets a listener, because addLineMarkers needs one. When inline values are
   * off, this returns before removing the earlier document listener.
   */
  private fun registerInEditor(editor: Editor) {
    if(!settings.showInlineValues) return
    if (editor !is EditorEx) return
    if (editor !is EditorImpl) return
    documentListener?.let {
      editor.document.removeDocumentListener(it)
    }
    val documentListener = object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        if (project.isDisposed) return
        // Skips edits made while the document is uncommitted, because the visitor reads PSI that
        // would not yet match the text.
        if (!PsiDocumentManager.getInstance(project).isCommitted(event.document)) return

        // addLineMarkers schedules its own invokeLater, so the repaint happens two event-queue
        // turns after the edit.
        ApplicationManager.getApplication().invokeLater {
          if (project.isDisposed) return@invokeLater
          ApplicationManager.getApplication().runReadAction {
            if (project.isDisposed) return@runReadAction
            addLineMarkers(editor)
          }
        }

      }
    }
    // Passing this as the parent disposable removes the listener when the painter is disposed.
    editor.document.addDocumentListener(documentListener, this)
    this.documentListener = documentListener
  }

  private fun initSettingsListener(editor: Editor){
    settingsConnection?.disconnect()
    settingsConnection = ApplicationManager.getApplication().messageBus.connect(this)
    settingsConnection?.subscribe(
      JUPYTER_DS_SETTINGS_TOPIC,
      JupyterDSSettingsChangeListener { old, new ->
      if (project.isDisposed) return@JupyterDSSettingsChangeListener
      // Example: if values stay on and the mode changes, or values go from off to on, the editor
      // repaints. If values stay on with the same mode, or values are turned off, the inlays are
      // cleared.
      val showInlineValuesModeUpdated = old.showInlineValuesMode != new.showInlineValuesMode
      if (new.showInlineValues && (showInlineValuesModeUpdated || !old.showInlineValues)) {
        // Non-EditorImpl editors are neither repainted nor cleared here.
        if (editor !is EditorImpl) return@JupyterDSSettingsChangeListener
        ApplicationManager.getApplication().runReadAction {
          if (project.isDisposed) return@runReadAction
          addLineMarkers(editor)
        }
      } else {
        clearInlayValues(editor)
      }
    })
  }

  private fun addCaretListener(editor: Editor) {
     caretListener?.let {
       editor.caretModel.removeCaretListener(it)
     }

    val caretListener = object : CaretListener {
      // Starts as null, so the first caret event always passes the line check.
      var prevLine: Int? = null

      override fun caretPositionChanged(e: CaretEvent) {
        if(!settings.showInlineValues) return
        // In ENTIRE_NOTEBOOK mode, caret moves never trigger a repaint.
        if (settings.showInlineValuesMode == JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK) return
        if (editor !is EditorImpl) return
        if (project.isDisposed) return

        // Only a change of logical line counts; moving within the same line is ignored.
        val eventLine = e.caret?.logicalPosition?.line
        if (prevLine == eventLine) return
        prevLine = eventLine

        // Repaints every EditorImpl showing the document, then schedules another repaint of this
        // editor.
        refreshInlineValues()
        ApplicationManager.getApplication().runReadAction{
          if (project.isDisposed) return@runReadAction
          addLineMarkers(editor)
        }
      }
    }

    editor.caretModel.addCaretListener(caretListener, this)
    this.caretListener = caretListener
  }

  /**
   * Re-attaches the document, settings and caret listeners to a new editor instance for the same
   * notebook.
   */
  fun updateEditor(jupyterEditor: Editor) {
    registerInEditor(jupyterEditor)
    initSettingsListener(jupyterEditor)
    addCaretListener(jupyterEditor)
  }

  /**
   * Builds a fresh JupyterFrameValues for the new scope, fills it with the frame variables, then
   * repaints.
   */
  override fun frameChanged(frameVars: XValueChildrenList, scopeOwner: ScopeOwner) {
    frameValues = JupyterFrameValues(scopeOwner)
    frameValues.update(frameVars)
    refreshInlineValues()
  }

  /**
   * Listeners are removed from whichever editor is currently found for the original file. The
   * settings connection needs no step here because it is parented to this painter.
   */
  override fun dispose() {
    val documentListener = documentListener
    if (documentListener != null) {
      val editor = JupyterHelper.getJupyterEditorByOriginalVirtualFile(originalFile)
      editor?.document?.removeDocumentListener(documentListener)
    }

    val caretListener = caretListener
    if (caretListener != null) {
      JupyterHelper.getJupyterEditorByOriginalVirtualFile(originalFile)?.caretModel?.removeCaretListener(caretListener)
    }

    connection?.let {
      it.disconnect()
      Disposer.dispose(it)
    }
  }

  /**
   * Pulls the variables from JupyterRuntimeEnvService rather than from the event. It does nothing
   * if there are no values or the PSI file is not a ScopeOwner.
   */
  override fun stackFrameRefreshed() {
    if (project.isDisposed) return
    val values = project.service<JupyterRuntimeEnvService>().getXValueChildrenList(notebookFile.file) ?: return
    val owner = ReadAction.compute<ScopeOwner?, RuntimeException> {
      getPythonJupyterPsiFile(project, originalFile) as? ScopeOwner
    }
    if (owner != null) {
      frameChanged(values, owner)
    }
  }

  /**
   * Does nothing when inline values are off or no document is found for the original file.
   */
  private fun refreshInlineValues() {
    if (!settings.showInlineValues) return
    val document = JupyterHelper.getDocumentByOriginalVirtualFile(originalFile)
    document?.apply {
      ApplicationManager.getApplication().runReadAction {
        if (project.isDisposed) return@runReadAction
        EditorFactory.getInstance().getEditors(this).forEach {
          if (it is EditorImpl) addLineMarkers(it)
        }
      }
    }
  }
}

/**
 * Must be called under read access. Returns null when the project is disposed or no Jupyter
 * virtual file exists; otherwise returns the Python-dialect PSI from the file's view provider.
 */
fun getPythonJupyterPsiFile(project: Project, originalFile: VirtualFile): PsiFile? {
  ApplicationManager.getApplication().assertReadAccessAllowed()
  if(project.isDisposed) return null
  val vFile = JupyterHelper.getJupyterVirtualFileByOriginalVirtualFile(originalFile) ?: return null
  return PsiManager.getInstance(project).findViewProvider(vFile.file)?.getPsi(JupyterPyDialect)
}
