// Stand-in for the IDE itself: opens a project folder, selects files, performs a registered action on them and waits for its work.
package com.intellij.idea

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueManager
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionResult
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.variables.common.JupyterVarsToolWindowPanel
import com.intellij.jupyter.py.editor.completion.JupyterRuntimeEnvService
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleService
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.ui.HeadlessDialogs
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.psi.PsiManager
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.frame.XNamedValue
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.codeInsight.completion.RemoteFilePathRetrievalService
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.openapi.fileEditor.FileDocumentManager
import kotlinx.coroutines.runBlocking
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteServerNode
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.platform.DirectoryProjectGenerator
import com.jetbrains.python.newProject.PyNewProjectSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.sdk.PySdkListener
import com.jetbrains.python.sdk.PythonSdk
import com.jetbrains.python.sdk.PythonSdkType
import java.awt.EventQueue
import java.nio.file.Path
import kotlin.system.exitProcess

object Launcher {
  private const val USAGE = """usage: Launcher perform PROJECT_DIR STEP[,STEP...] [FILE...] [--cell N [--output K]] [--server-node AUTHORITY]
       a step: ACTION_ID[/CHILD_TEXT], or an IDE command on the first file: :run (run the notebook's code cells), :sdk=PATH (the module's
       interpreter), :variables (show the Jupyter Variables tool window), :refresh-variables (what its Refresh does: a try behind the licence
       check), :complete (complete at the end of the --cell), :console=CODE (type CODE into the notebook's console and run it),
       :insert-console-cell=N (insert cell N of the notebook's console into the notebook), :breakpoint=LINE (1-based line of the notebook),
       :debug=step-over|step-into|resume|variables|evaluate:EXPR (in the last debug session, once it is suspended)
       Launcher new-project DIR GENERATOR_NAME
  settings: -Dpython.sdk=PATH (default /usr/bin/python3, empty for none), -Didea.dialog.answer=A[,B...] (OK, CANCEL, a button index or a text)"""

  @JvmStatic
  fun main(args: Array<String>) {
    val code = try {
      run(args.toList())
    }
    catch (e: Throwable) {
      e.printStackTrace()
      1
    }
    exitProcess(code)
  }

  private fun run(args: List<String>): Int {
    val options = args.zipWithNext().filter { it.first.startsWith("--") }.associate { it.first.removePrefix("--") to it.second }
    val positional = args.filterIndexed { i, arg -> !arg.startsWith("--") && args.getOrNull(i - 1)?.startsWith("--") != true }
    if (positional.size < 3 || positional[0] !in setOf("perform", "new-project")) {
      System.err.println(USAGE)
      return 2
    }
    val dir = Path.of(positional[1]).also { it.toFile().mkdirs() }
    val project = openProject(dir)
    try {
      if (positional[0] == "new-project") return if (generateProject(project, positional[2])) 0 else 3
      val files = positional.drop(3).map { file(project, it) }
      val extra = (options["cell"]?.let { selection(project, files.first(), it.toInt(), options["output"]?.toInt()) } ?: emptyMap()) +
                  (options["server-node"]?.let { mapOf(CommonDataKeys.NAVIGATABLE_ARRAY.name to arrayOf(JupyterRemoteServerNode(JupyterRemotePath(it, "")))) } ?: emptyMap())
      return if (positional[2].split(',').all { step(project, it, files, extra) }) 0 else 3
    }
    finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }

  /** An action, or one of the IDE's commands (see USAGE) on the first file. */
  fun step(project: Project, step: String, files: List<VirtualFile>, extra: Map<String, Any?> = emptyMap()): Boolean {
    val file = files.firstOrNull()
    val notebook = file?.let { BackedNotebookVirtualFile.takeIfBacked(it) }
    openNotebooks(project, files)
    when {
      step == ":run" -> return runCells(project, file!!).let { true }
      step == ":variables" || step == ":refresh-variables" -> {
        val panel = ToolWindowManager.getInstance(project).getToolWindow("Jupyter Variables")!!.contentManager.contents.first().component
        if (step == ":refresh-variables") {
          project.getService(JupyterRuntimeEnvService::class.java).refreshEnv(notebook!!)
          ((panel as SimpleToolWindowPanel).content as? JupyterVarsToolWindowPanel)?.rebuildView()
        }
        println("[tool window] Jupyter Variables: ${HeadlessDialogs.describe(panel)}")
        return true
      }
      step == ":complete" -> {
        val editor = (extra[NotebookDataContext.NOTEBOOK_EDITOR.name] as EditorImpl?) ?: error(":complete needs --cell")
        val offset = editor.document.getLineEndOffset((extra[NotebookDataContext.SELECTED_CELL.name] as NotebookCellLines.Interval).lines.last)
        val psi = PsiManager.getInstance(project).findViewProvider(file!!)!!.getPsi(notebook!!.notebook.language)!!
        val position = psi.findElementAt(offset) ?: return false.also { println("[completion] nothing at the caret") }
        println("[completion] ${RemoteFilePathRetrievalService.complete(CompletionParameters(position, psi, offset, editor)).joinToString(" | ")}")
        return true
      }
      step.startsWith(":console=") -> {
        val console = project.let { ApplicationManager.getApplication().getService(JupyterConsoleService::class.java).getConsoleView(notebook!!)!! }
        onEdt { console.consoleEditor.document.setText(step.removePrefix(":console=")); console.myJupyterConsoleActionHandler.runExecuteAction() }
        waitForBackgroundTasks()
        println("[console] ${console.historyViewer.document.text.replace("\n", " / ")}")
        return true
      }
      step.startsWith(":insert-console-cell=") -> {
        val console = ApplicationManager.getApplication().getService(JupyterConsoleService::class.java).getConsoleView(notebook!!)!!
        val cell = NotebookCellLines.get(console.historyViewer).intervals[step.substringAfter('=').toInt()]
        return perform(project, "JupyterConsoleInsertToMainNotebookAction", listOf(console.historyViewer.virtualFile!!),
                       mapOf(NotebookDataContext.NOTEBOOK_EDITOR.name to console.historyViewer, NotebookDataContext.SELECTED_CELL.name to cell))
      }
      step.startsWith(":breakpoint=") -> return XDebuggerManager.getInstance(project).breakpoints.getOrPut(file!!) { mutableSetOf() }.add(step.substringAfter('=').toInt() - 1)
      step.startsWith(":debug=") -> return debug(XDebuggerManager.getInstance(project).lastSession ?: return false, step.substringAfter('='))
      step.startsWith(":sdk=") -> Unit
      else -> return perform(project, step, files, extra)
    }
    if (!step.startsWith(":sdk=")) return perform(project, step, files, extra)
    val module = ModuleManager.getInstance(project).modules.first()
    module.ownSdk = step.removePrefix(":sdk=").ifEmpty { null }?.let { PythonSdk(it) }
    println("[settings] interpreter of ${module.name}: ${module.sdk}")
    onEdt { ApplicationManager.getApplication().messageBus.syncPublisher(PySdkListener.TOPIC).moduleSdkUpdated(module, module.sdk) }
    waitForBackgroundTasks()
    return true
  }

  /** Once the session is suspended: step-over, step-into, resume, variables, or evaluate:EXPR; then waits for it to go on. */
  private fun debug(session: XDebugSession, command: String): Boolean {
    val until = { condition: () -> Boolean -> repeat(600) { if (!condition()) Thread.sleep(100) } }
    until { session.suspendContext != null || session.isStopped }
    val context = session.suspendContext ?: return false
    val process = session.debugProcess
    when (command) {
      "step-over" -> process.startStepOver(context)
      "step-into" -> process.startStepInto(context)
      "resume" -> process.resume(context)
      "variables" -> context.activeExecutionStack?.getTopFrame()?.computeChildren { list, _ ->
        list.topGroups.forEach { group -> group.computeChildren { values, _ -> println("[debugger] ${group.name}: " + (0 until values.size()).joinToString { (values.getValue(it) as XNamedValue).presentation() }) } }
      }
      else -> println("[debugger] ${command.removePrefix("evaluate:")} = ${(process as PyFrameAccessor).evaluate(command.removePrefix("evaluate:"), false, false).value}")
    }
    if (command in setOf("step-over", "step-into", "resume")) until { session.isStopped || session.suspendContext !== context }
    if (session.isStopped) waitForBackgroundTasks()
    return true
  }

  /** Runs the code cells of the notebook [file] on its session, as the IDE's Run All does; the results of the cells. */
  fun runCells(project: Project, file: VirtualFile): List<JupyterExecutionResult?> {
    val notebook = BackedNotebookVirtualFile.takeBackend(file)
    val document = FileDocumentManager.getInstance().getDocument(file)!!
    val contents = NotebookCellsContents(document.text, NotebookCellLinesProvider.forLanguage(JupyterLanguage)!!.makeIntervals(document))
    return contents.cells.filter { it.type == NotebookCellLines.CellType.CODE }.map { cell ->
      println("[run] cell ${cell.ordinal} of ${file.name}")
      val task = JupyterExecutionTask(contents.sourceOf(cell), JupyterExecutionTask.Options(pointer = { cell }), contextFile = notebook, project = project)
      runBlocking { JupyterExecutionQueueManager.getInstance(project).execute(task) }.also { waitForBackgroundTasks() }
    }
  }

  /** The data of the notebook [file] opened in its editor, with [cell] selected and the pointer on its [output]. */
  fun selection(project: Project, file: VirtualFile, cell: Int, output: Int? = null): Map<String, Any?> {
    val editor = (FileEditorManager.getInstance(project).openFile(file, true).first() as JupyterFileEditor).editor
    return NotebookDataContext.selection(editor, cell, output)
  }

  fun managedServer(project: Project) =
    JupyterRuntimeManagedServerInfo(ModuleManager.getInstance(project).modules.first(), JupyterManagedServerConfig.DEFAULT.id)

  /** Fills the project's folder with the registered generator [name], for the interpreter of the setting. */
  fun generateProject(project: Project, name: String): Boolean {
    val generators = ExtensionPointName.create<DirectoryProjectGenerator<PyNewProjectSettings>>("com.intellij.directoryProjectGenerator").extensionList
    val generator = generators.find { it.getName() == name } ?: return false.also { println("[new project] no generator $name") }
    println("[new project] ${generator.getName()} in ${project.basePath}")
    val settings = PyNewProjectSettings().apply { sdk = PythonSdkType.sdkFromSetting() }
    generator.generateProject(project, file(project, "."), settings, ModuleManager.getInstance(project).modules.first())
    waitForBackgroundTasks()
    return true
  }

  fun openProject(dir: Path): Project = ProjectManager.getInstance().openProject(dir, PythonSdkType.sdkFromSetting())

  fun file(project: Project, path: String): VirtualFile =
    LocalFileSystem.getInstance().findFileByNioFile(Path.of(project.basePath!!).resolve(path)) ?: error("No file $path")

  /** The registered action [actionId], or the child of that group whose text is after the slash. */
  fun action(actionId: String, event: AnActionEvent? = null): AnAction {
    val id = actionId.substringBefore('/')
    val action = ActionManager.getInstance().getAction(id)
    if ('/' !in actionId) return action
    val child = actionId.substringAfter('/')
    val children = (action as ActionGroup).getChildren(event)
    println("[action] $id: ${children.joinToString(" | ") { (if (it.templatePresentation.icon != null) "*" else "") + it.templateText }}")
    return children.find { it.templateText == child } ?: error("No $child in $id")
  }

  /** The data of an event: the project, the files, and the project's managed server as the server tool window selects it. */
  fun dataContext(project: Project, files: List<VirtualFile>, extra: Map<String, Any?> = emptyMap()): DataContext =
    SimpleDataContext(mapOf(CommonDataKeys.PROJECT.name to project,
                            JupyterRuntimeManagedServerInfo.DATA_KEY.name to managedServer(project),
                            CommonDataKeys.VIRTUAL_FILE.name to files.firstOrNull(),
                            CommonDataKeys.VIRTUAL_FILE_ARRAY.name to files.toTypedArray()) + extra)

  /** Updates the action on the files (notebooks open in their editor) and performs it when it is enabled; waits for the work it starts. */
  fun perform(project: Project, actionId: String, files: List<VirtualFile>, extra: Map<String, Any?> = emptyMap()): Boolean {
    openNotebooks(project, files)
    val dataContext = dataContext(project, files, extra)
    val action = action(actionId, AnActionEvent(dataContext, com.intellij.openapi.actionSystem.Presentation(), "launcher"))
    val event = AnActionEvent(dataContext, action.templatePresentation.copy(), "launcher")
    // The IDE runs BGT updates on a background thread inside a read action; here they run on the
    // caller's thread, and only EDT updates move to the event queue.
    if (action.getActionUpdateThread() == ActionUpdateThread.EDT) onEdt { action.update(event) } else action.update(event)
    if (!event.presentation.isEnabledAndVisible) {
      println("[action] $actionId is not available on ${files.joinToString { it.name }}")
      return false
    }
    println("[action] performing $actionId (${event.presentation.text}) on ${files.joinToString { it.name }}")
    onEdt { action.actionPerformed(event) }
    waitForBackgroundTasks()
    return true
  }

  private fun openNotebooks(project: Project, files: List<VirtualFile>) =
    files.filter { it.fileType == JupyterFileType }.forEach { runCatching { FileEditorManager.getInstance(project).openFile(it, true) } }

  fun onEdt(block: () -> Unit) = EventQueue.invokeAndWait(block)

  /** Waits until no coroutine of the application runs and the EDT has nothing left to do, or a debug session waits for the user. */
  fun waitForBackgroundTasks() {
    var quietRounds = 0
    val suspended = { ProjectManager.getInstance().openProjects.any { XDebuggerManager.getInstance(it).lastSession?.let { s -> !s.isStopped && s.suspendContext != null } == true } }
    while (quietRounds < 3 && !suspended()) {
      onEdt {}
      if (ApplicationManager.getApplication().hasBackgroundWork()) {
        quietRounds = 0
        Thread.sleep(20)
      }
      else quietRounds++
    }
  }
}
