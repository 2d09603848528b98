/*
 * A Jupyter-style Python console with three parts: a history editor backed by a notebook file,
 * which holds the executed cells, an input editor below it and a variables panel beside them. The
 * init block ties the variables panel, the console panel and the variable listener to this view's
 * disposal, builds the layout and then configures both editors. Code passed to executeCode is
 * appended as a new code cell at the end of the history notebook, that last cell is run against
 * the real notebook file, and the variables view is rebuilt. showPanel clears both editors, runs a
 * banner cell and returns the tab content.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.execution.console.ConsoleHistoryController
import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewUtil
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.JupyterConsoleCustomizer
import com.intellij.jupyter.core.jupyter.JupyterEditorHighlighter
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterRunner
import com.intellij.jupyter.py.variables.PythonJupyterVarsToolWindowPanel
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.command.undo.UndoUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.FoldingPopupManager
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.OnePixelDivider
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.ui.JBSplitter
import com.intellij.ui.border.CustomLineBorder
import com.intellij.ui.content.Content
import com.jetbrains.python.PythonLanguage
import com.jetbrains.python.console.PyCodeExecutor
import com.jetbrains.python.console.PyConsoleRootType
import com.jetbrains.python.console.PyConsoleUtil
import com.jetbrains.python.console.PythonConsoleView
import com.jetbrains.python.console.completion.PythonConsoleAutopopupBlockingHandler
import com.jetbrains.python.parsing.console.PythonConsoleData

import java.awt.BorderLayout
import java.util.Locale

import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The title is only formatted into the tab name; realNotebookVirtualFile is the notebook that run
 * cells and the variables panel are bound to.
 */
class JupyterConsoleView(project: Project, title: String, val realNotebookVirtualFile: BackedNotebookVirtualFile)
    : LanguageConsoleImpl(project, JupyterBundle.message("tab.title.JupyterConsole", title), PythonLanguage.getInstance()),
      PyCodeExecutor {
  
  /**
   * Taken from the history viewer in init; it is reused for the history highlighter and as the
   * base of the input editor's scheme.
   */
  private val myScheme: EditorColorsScheme
  private val consolePanel: JupyterConsolePanel
  /**
   * Assigned in init and registered with this view's Disposer, so it lives exactly as long as the
   * view.
   */
  private val variableUpdateListener: JupyterConsoleVariableUpdateListener?
  private val variablesPanel: PythonJupyterVarsToolWindowPanel
  val myJupyterConsoleActionHandler: JupyterConsoleActionHandler
  /**
   * Created with an empty id and installed at the start of init.
   */
  val historyController: ConsoleHistoryController =
    ConsoleHistoryController(PyConsoleRootType.getInstance(), "", this)
  /**
   * Null when the history viewer's file is not a backed notebook file; in that case
   * createInitialCellAndExecute does nothing, and executeLastCell requires it to be non-null.
   */
  val tempNotebookVirtualFile: BackedNotebookVirtualFile?
  var centerComponent: JComponent
  /**
   * A fixed container handed to consolePanel once; updateLayout swaps only its child, so the
   * reference consolePanel holds stays valid.
   */
  private val mainContentPanel: JPanel = JPanel(BorderLayout())
  
  var isConsoleVisible: Boolean
    private set
  
  /**
   * Order matters here: variablesPanel, consolePanel and centerComponent must all be assigned
   * before updateLayout, which reads all three.
   */
  init {
    variablesPanel = PythonJupyterVarsToolWindowPanel(project, realNotebookVirtualFile, this).also {
      it.initVariablesView()
      Disposer.register(this, it)
    }
    isConsoleVisible = true
    historyController.install()
    myScheme = historyViewer.colorsScheme
    tempNotebookVirtualFile = historyViewer.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }
    
    val consoleData = PythonConsoleData().apply {
      isIPythonEnabled = true
    }
    
    // Marks the input file as a Python console with IPython enabled, using keys that Python
    // console code reads.
    virtualFile.putUserData(PythonConsoleView.CONSOLE_KEY, true)
    virtualFile.putUserData(PyConsoleUtil.PYTHON_CONSOLE_DATA, consoleData)
    FoldingPopupManager.disableForEditor(historyViewer)
    // The input editor is pointed at the origin file only when the history file is a backed
    // notebook.
    tempNotebookVirtualFile?.originFile?.let { consoleEditor.setFile(it) }
    myJupyterConsoleActionHandler = JupyterConsoleActionHandler(this)
    consolePanel = JupyterConsolePanel(this)
    Disposer.register(this, consolePanel)
    variableUpdateListener = JupyterConsoleVariableUpdateListener(project, realNotebookVirtualFile.file, JupyterConsoleViewClosure3(this)).also {
      Disposer.register(this, it)
    }
    consolePanel.setMainPanel(mainContentPanel)
    centerComponent = createCenterComponent()
    updateLayout()
    configureHistoryEditor()
    configureConsoleEditor()
  }
  
  /**
   * Both the console title and the tab's display name get the same formatted message, so the two
   * stay in sync.
   */
  fun renameConsoleTab(newName: String) {
    setTitle(JupyterBundle.message("tab.title.JupyterConsole", newName))
    consolePanel.content.setDisplayName(JupyterBundle.message("tab.title.JupyterConsole", newName))
  }
  
  fun setConsoleVisibility(visible: Boolean) {
    isConsoleVisible = visible
    updateLayout()
  }
  
  /**
   * Null or blank code is ignored. trimIndent strips common indentation, so "    x = 1\n    y = 2"
   * becomes "x = 1\ny = 2" before the cell is added, run and the variables rebuilt.
   */
  override fun executeCode(pythonCode: String?, contextEditor: Editor?) {
    if (!pythonCode.isNullOrBlank()) {
      addNewCell(pythonCode.trimIndent())
      executeLastCell()
      updateVariablesPanel()
    }
  }
  
  fun showPanel(): Content {
    createInitialCellAndExecute()
    return consolePanel.createContent()
  }
  
  /**
   * Each missing piece (editor, backed file, view provider) logs an error and returns without
   * inserting. A null helper or cell text returns silently.
   */
  fun addNewCell(code: String, editor: Editor? = historyViewer) {
    if (editor == null) {
      LOG.error("Jupyter Editor not found")
      return
    }
    
    val jupyterFile = (editor as? EditorEx)?.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }
    if (jupyterFile == null) {
      LOG.error("Virtual File for Jupyter Console Editor not found")
      return
    }
    
    val viewProvider = PsiManager.getInstance(project).findViewProvider(jupyterFile.file)
    if (viewProvider == null) {
      LOG.error("View Provider for Jupyter Console Editor file not found")
      return
    }
    
    val cellType = NotebookCellLines.CellType.CODE
    // "CODE" becomes "code" and then "Code", which goes into the undoable command name.
    val cellTypeName = cellType.name.lowercase().replaceFirstChar {
      if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
    }
    val actionName = JupyterBundle.message("add.cell.command.name", cellTypeName)
    val cellText = NotebookCellLinesEditHelper.getOrNull(editor)?.makeCell(code, cellType) ?: return
    
    // The insert index is cellsCount, so the new cell always goes after the last existing cell;
    // the view then scrolls to the document end.
    WriteCommandAction.writeCommandAction(project, viewProvider.getPsi(JupyterLanguage.INSTANCE))
      .withName(actionName)
      .run<RuntimeException> {
        with(NotebookCellLinesDocumentUtils) {
          editor.document.insertCells(NotebookCellLines.get(editor), cellText,
                                      jupyterFile.notebook.cellsCount)
        }
        editor.scrollingModel.scrollTo(editor.offsetToLogicalPosition(editor.document.textLength), ScrollType.CENTER_UP)
      }
    // Commits the edit so the PSI matches the document before later steps, such as running the
    // last cell.
    PsiDocumentManager.getInstance(project).commitDocument(editor.document)
  }
  
  fun getContent(): Content {
    return consolePanel.content
  }
  
  /**
   * Depends on the service's lastNotebookVirtualFile being set and throws if it is not. Undo is
   * disabled on the returned editor's document.
   */
  override fun doCreateHistoryEditor(): EditorEx {
    val jupyterService = service<JupyterConsoleService>()
    val jupyterFile = jupyterService.lastNotebookVirtualFile
    if (jupyterFile == null) {
      throw IllegalStateException("JupyterConsoleView: Jupyter Editor not found")
    }
    
    val jupyterEditor = jupyterService.createConsoleHistoryEditor(project, jupyterFile, this)
    
    UndoUtil.disableUndoFor(jupyterEditor.editor.document)
    return jupyterEditor.editor
  }
  
  /**
   * Each call builds a fresh side-by-side splitter (console first, variables second) when the
   * console is visible, or shows the variables panel alone otherwise; the toolbar follows the same
   * flag.
   */
  private fun updateLayout() {
    val newMainPanel = if (isConsoleVisible) {
      JBSplitter(false, 0.61728394f).apply {
        setFirstComponent(centerComponent)
        setSecondComponent(variablesPanel)
        showDividerControls = true
        setHonorComponentsMinimumSize(true)
      }
    }
    else {
      variablesPanel
    }
    
    consolePanel.toggleToolbarVisibility(isConsoleVisible)
    mainContentPanel.removeAll()
    mainContentPanel.add(newMainPanel, BorderLayout.CENTER)
    mainContentPanel.revalidate()
    mainContentPanel.repaint()
  }
  
  /**
   * Clears both documents inside a write action as an undo-transparent step, so the clearing
   * leaves no undo entry. It then commits before adding and running the banner cell.
   */
  private fun createInitialCellAndExecute() {
    if (tempNotebookVirtualFile == null) return
    
    runWriteAction { CommandProcessor.getInstance().runUndoTransparentAction { historyViewer.document.setText(""); consoleEditor.document.setText("") } }
    PsiDocumentManager.getInstance(project).commitDocument(historyViewer.document)
    addNewCell(STARTING_STRING)
    executeLastCell()
  }
  
  /**
   * Daemon highlighting is turned off for the history PSI file; colouring comes from the
   * JupyterEditorHighlighter set in applyHistoryEditorSettings.
   */
  private fun configureHistoryEditor() {
    applyHistoryEditorSettings()
    PsiDocumentManager.getInstance(project).getPsiFile(historyViewer.document)?.let {
      DaemonCodeAnalyzer.getInstance(project).setHighlightingEnabled(it, false)
    }
    JupyterConsoleCustomizer.getInstance().addConsoleOutputInlayManager(historyViewer)
  }
  
  private fun applyHistoryEditorSettings(): EditorEx {
    historyViewer.apply {
      setRendererMode(true)
      // If the history file is not a backed notebook, the highlighter receives a null file.
      highlighter = JupyterEditorHighlighter(historyViewer.project, tempNotebookVirtualFile?.file, myScheme)
      putUserData(ConsoleViewUtil.EDITOR_IS_CONSOLE_HISTORY_VIEW, true)
      settings.apply {
        isLineMarkerAreaShown = true
        isLineNumbersShown = false
        isAdditionalPageAtBottom = true
        isUseSoftWraps = true
      }
    }
    
    return historyViewer
  }
  
  /**
   * The input editor gets a wrapped copy of the shared scheme and a one-pixel top border that
   * separates it from the history. A fresh Any() is stored under REPL_KEY.
   */
  private fun configureConsoleEditor(): EditorEx {
    consoleEditor.apply {
      colorsScheme = JupyterConsoleColorScheme(myScheme)
      val runCellBelowShortcut = ActionManager.getInstance().getAction("NotebookRunCellSelectBelowAction").shortcutSet.shortcuts.firstOrNull()
      // The placeholder names the first shortcut of the run-cell-select-below action when it has
      // one, and uses the plain prompt otherwise.
      val placeholderText = if (runCellBelowShortcut != null) {
        JupyterBundle.message("toolwindow.console.prompt.with.shortcut.placeholder", KeymapUtil.getShortcutText(runCellBelowShortcut))
      }
      else {
        JupyterBundle.message("toolwindow.console.prompt.placeholder")
      }
      setPlaceholder(placeholderText)
      setShowPlaceholderWhenFocused(true)
      this.component.setBorder(CustomLineBorder(OnePixelDivider.BACKGROUND, 1, 0, 0, 0))
      settings.isLineMarkerAreaShown = true
      putUserData(PythonConsoleAutopopupBlockingHandler.REPL_KEY, Any())
    }
    
    return consoleEditor
  }
  
  /**
   * Runs only the final interval of the history notebook, which is the cell that addNewCell just
   * appended. It needs at least one cell and a non-null tempNotebookVirtualFile.
   */
  private fun executeLastCell() {
    val lastCell = NotebookCellLines.get(historyViewer).intervals.last()
    val cellPointer = NotebookIntervalPointerFactory.get(historyViewer).create(lastCell)
    JupyterRunner.runCells(project, listOf(cellPointer), historyViewer, tempNotebookVirtualFile!!, realNotebookVirtualFile)
  }
  
  internal fun updateVariablesPanel() {
    variablesPanel.rebuildView()
  }
  
  companion object {
    /**
     * Content of the first cell that showPanel runs: it prints the IPython banner.
     */
    private const val STARTING_STRING: String = "print(get_ipython().banner)"
    private val LOG = Logger.getInstance(JupyterConsoleView::class.java)
  }
  
  /**
   * Action updates for this console run on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
}
