/*
 * Attaches a Jupyter kernel to the Python debugger by running generated Python code in the kernel:
 * the code puts the helper packages on sys.path, then calls attach_to_debugger with the port of
 * the local server socket. The class extends PyDebugProcess. Its init sets the position converter,
 * the inline-variable callback and the port. connect then submits the attach code as a silent
 * DEBUG task. Once the socket is connected, afterConnect hands the starting cell to the connection
 * notifier. Each time a frame loads, its variables go to the inline callback together with the
 * scope owner at the frame position.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.execution.ui.ExecutionConsole
import com.intellij.jupyter.core.extensions.JupyterPsiCellExt.jupyterBackedVirtualFileOrThrow
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.isRemoteRemoteJupyterServerSettings
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueManager
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.debugger.common.DebugConnectionNotifier
import com.intellij.jupyter.core.jupyter.debugger.common.OutputConsumer
import com.intellij.jupyter.core.jupyter.helper.virtualFile
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.py.connections.execution.core.PyJupyterRemoteVariables
import com.intellij.jupyter.py.variables.inline.JupyterInlineCallback
import com.intellij.jupyter.py.variables.inline.JupyterInlineService
import com.intellij.jupyter.py.variables.inline.getPythonJupyterPsiFile
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner
import com.jetbrains.python.codeInsight.dataflow.scope.ScopeUtil
import com.jetbrains.python.debugger.PyDebugProcess
import com.jetbrains.python.debugger.PyDebuggerOptionsProvider
import com.jetbrains.python.debugger.settings.PyDebuggerSettings
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell
import java.net.ServerSocket
import java.nio.file.Path

class JupyterDebugProcess(
  session: XDebugSession,
  serverSocket: ServerSocket,
  executionConsole: ExecutionConsole,
  jupyterDebugProcessHandler: JupyterDebugProcessHandler,
  private val jupyterPsiCell: JupyterPsiCell,
  private val cellPointer: NotebookIntervalPointer,
  private val connectionNotifier: DebugConnectionNotifier,
  private val output: OutputConsumer?,
  private val afterCellExecuted: () -> Unit
) : PyDebugProcess(session, serverSocket, executionConsole, jupyterDebugProcessHandler, false) {

  /**
   * The port of the server socket. The generated attach call tells the kernel to connect back to
   * this port.
   */
  private val myLocalPort: Int

  /**
   * Stays null when the cell has no virtual file. loadFrame then skips inline updates.
   */
  private var inlineCallback: JupyterInlineCallback? = null

  init {
    // Assigns the inherited converter field, so frame positions are mapped by
    // JupyterPositionConverter.
    myPositionConverter = JupyterPositionConverter(project)

    val virtualFile = jupyterPsiCell.virtualFile
    if (virtualFile != null) {
      inlineCallback = JupyterInlineService.getInstance(project).getInlineCallback(virtualFile)
    }

    myLocalPort = serverSocket.localPort
  }

  /**
   * Starts as the cell and pointer given to the constructor. It is a public var that other code
   * can replace.
   */
  var latestExecutedCell: Pair<JupyterPsiCell, NotebookIntervalPointer> = jupyterPsiCell to cellPointer

  /**
   * Queues the attach code instead of running it directly. The `cell` argument only supplies the
   * context file, and `cellPointer` here shadows the constructor property inside this method.
   */
  fun connect(cell: JupyterPsiCell, cellPointer: NotebookIntervalPointer) {
    // python code that attaches the kernel to pydev on the local port
    val connectionCommand = createPydevConnectionCommand(myLocalPort)
    // Runs silently, without moving the caret or adding to history. Only window scrolling is
    // enabled.
    val options = JupyterExecutionTask.Options(
      JupyterExecutionTask.Purpose.DEBUG,
      cellPointer,
      shouldMoveCaret = false,
      shouldAddToHistory =  false,
      shouldScrollWindow = true,
      shouldSilentExecute = true
    )
    JupyterExecutionQueueManager.getInstance(project).submitTask(
      JupyterExecutionTask(
        connectionCommand,
        options,
        errorHandler = { e ->
          doGetProcessHandler()?.destroyProcess()
          JupyterNotification.displayAndLogError(project, e)
        },
        contextFile = cell.jupyterBackedVirtualFileOrThrow,
        project = project
      )
    )
  }

  /**
   * super runs first so the connection state is known. The notifier always receives the
   * constructor's cell and pointer, not the ones passed to connect, and it runs inside a read
   * action.
   */
  override fun afterConnect() {
    super.afterConnect()
    if (this.isConnected) {
      ApplicationManager.getApplication().runReadAction{
        connectionNotifier.executeAfterConnection(project, jupyterPsiCell, cellPointer, session, output)
      }
    }
  }

  /**
   * Recomputed on every access under a read action. It finds the PSI element at the current
   * frame's offset in the notebook's Python PSI file, then takes its scope owner. It is null when
   * no frame position exists.
   */
  private val currentScopeOwner
    get() = ReadAction.compute<ScopeOwner?, Exception?> {
      val position = this.currentFrameSourcePosition
      if (position != null) ScopeUtil.getScopeOwner(getPythonJupyterPsiFile(project, position.file)?.findElementAt(position.offset)) else null
    }

  /**
   * Returns super's result unchanged. The inline callback is told only when both the variables and
   * a scope owner are non-null.
   */
  override fun loadFrame(frame: XStackFrame?): XValueChildrenList? {
    val frameVariables = super.loadFrame(frame)
    if (frameVariables != null) {
      val scopeOwner = currentScopeOwner
      if (scopeOwner != null) inlineCallback?.frameChanged(frameVariables, scopeOwner)
    }
    return frameVariables
  }

  /**
   * Runs the callback supplied at construction.
   */
  fun executeAfterCell() {
    afterCellExecuted()
  }

  override fun isSimplifiedView(): Boolean = PyDebuggerSettings.getInstance().isSimplifiedView

  /**
   * Evaluates IPython's execution counter in the kernel. A null value gives null. A non-integer
   * value throws during toInt; that exception, like any failure of the evaluation, is logged as an
   * error and turned into null.
   */
  fun getConsolePromptCount(): Int? {
    return try {
      evaluate(GET_CONSOLE_PROMPT_COUNT_COMMAND, false, false).value?.toInt()
    }
    catch (e: Exception) {
      LOG.error(e)
      null
    }
  }

  /**
   * Order matters: the helpers code must come first, so that pydev_jupyter_utils can be imported
   * by the final lines. For port 5678 the last line is
   * `pydev_jupyter_utils.attach_to_debugger(5678)`.
   */
  private fun createPydevConnectionCommand(portToConnect: Int): String {
    val command: StringBuilder = StringBuilder()
    command.append(createHelpersCommand(project, jupyterPsiCell.virtualFile?.file))

    // Only while debug logging is on, an environment variable is set in the kernel process before
    // attaching.
    if (LOG.isDebugEnabled) {
      command.append("import os\n")
      command.append("os.environ['PYCHARM_DEBUG'] = 'True'\n")
    }
    command.append(
      """
    |import pydev_jupyter_utils
    |pydev_jupyter_utils.attach_to_debugger($portToConnect)
    |""".trimMargin()
    )
    return command.toString()
  }

  override fun sessionInitialized() {
    // In server mode with the single-port registry flag on, the process waits for the incoming
    // connection instead of taking super's default initialization.
    if (PyDebuggerOptionsProvider.getInstance(project).isRunDebuggerInServerMode && Registry.`is`("python.debug.use.single.port")) waitForConnection(connectionMessage, connectionTitle)
    else super.sessionInitialized()
  }

  override fun showWarning(warningId: String?) {
    super.showWarning(warningId)
    // The id "jupyter" adds the cell-changed warning notification on top of super's handling.
    if (warningId == "jupyter") showCellEditedBetweenSessions(project)
  }

  companion object {
    val LOG: Logger = thisLogger()

    /**
     * A Python comment line, so it has no effect when the kernel executes the code. Each of the
     * three companion command builders begins with it.
     */
    const val PYDEV_COMMAND_PREFIX = "# pydev_util_command\n"
    private const val GET_CONSOLE_PROMPT_COUNT_COMMAND = "get_ipython().execution_count"

    /**
     * Stops Python from writing bytecode files for modules imported by the helper code.
     */
    const val DONT_WRITE_BYTECODE = "import sys;sys.dont_write_bytecode = True\n"

    /**
     * Shown as a warning via showWarning. The during-session case below is an error.
     */
    private fun showCellEditedBetweenSessions(project: Project) = PyDebugProcess.getNotificationGroup()
      .createNotification(
        JupyterBundle.message("Jupyter.debugger.cell.changed.warning"),
        NotificationType.WARNING
      )
      .notify(project)


    /**
     * Public counterpart to the warning above, raised at ERROR level.
     */
    fun showCellEditedDuringSession(project: Project) = PyDebugProcess.getNotificationGroup()
      .createNotification(
        JupyterBundle.message("Jupyter.debugger.cell.changed.error"),
        NotificationType.ERROR
      )
      .notify(project)

    /**
     * Builds the sys.path setup shared by the attach command. The local branch inserts the two
     * escaped helper directories only when the first is missing, so repeated runs add no
     * duplicates. Because both are inserted at index 0, the second path ends up first on sys.path.
     */
    fun createHelpersCommand(project: Project, virtualFile: VirtualFile?): String {
      val command = StringBuilder()
      command.append(PYDEV_COMMAND_PREFIX)
      command.append(DONT_WRITE_BYTECODE)
      // For a remote server with a null virtual file, no path setup is written at all. Only the
      // unload lines follow.
      if (isRemoteRemoteJupyterServerSettings(project, virtualFile)) {
        initRemoteServerCommand(virtualFile, command)
      }
      else {
        val helpersPath: String = StringUtil.escapeCharCharacters(JupyterDebugLibs.pythonHelper)
        val helpersProPath: String = StringUtil.escapeCharCharacters(JupyterDebugLibs.jupyterHelper)

        command.append(
          """
        |import sys
        |if '${helpersPath}' not in sys.path:
        |    sys.path.insert(0, '${helpersPath}')
        |    sys.path.insert(0, '${helpersProPath}')
        |""".trimMargin()
        )
      }

      // need to unload debugger packages on pydev
      command.append("from pydev_jupyter_utils import remove_imported_pydev_package\n")
      // Placed after the path setup because it imports from a helper package.
      command.append("remove_imported_pydev_package()\n")
      return command.toString()
    }

    /**
     * Paths are resolved against the kernel's working directory before the membership check. Only
     * the first path is checked, and the temporary names are deleted so they do not stay in the
     * user namespace.
     */
    private fun initRemoteServerCommand(virtualFile: VirtualFile?, command: StringBuilder) {
      if (virtualFile == null) return

      val (helpersPath: String, helpersProPath: String) = getHelpersPaths(virtualFile)

      // for remote server we must check relative dirs and their relativity to cwd
      // so, we won't add double dirs when we've inited the server before
      command.append(
        """
            |import sys
            |import os
            |os_normed_helpers_path = os.path.normpath('${helpersPath}')
            |os_normed_helpers_pro_path = os.path.normpath('${helpersProPath}')
            |os_valid_helpers_path = os.path.normpath(os.path.join(os.getcwd(), os_normed_helpers_path))
            |os_valid_helpers_pro_path = os.path.normpath(os.path.join(os.getcwd(), os_normed_helpers_pro_path))
            |if os_valid_helpers_path not in sys.path:
            |    sys.path.insert(0, os_valid_helpers_path)
            |    sys.path.insert(0, os_valid_helpers_pro_path)
            |del os_normed_helpers_path
            |del os_normed_helpers_pro_path
            |del os_valid_helpers_path
            |del os_valid_helpers_pro_path
            |""".trimMargin()
      )
    }

    /**
     * For files that are not JupyterRemoteVirtualFile, the paths are just the library name plus
     * the package. For remote files, one "../" is prefixed per directory level of the notebook's
     * server path. Example: "a/b/nb.ipynb" has nameCount 3, so the prefix is "../../". The results
     * are converted to system-independent form with '/' separators.
     */
    private fun getHelpersPaths(virtualFile: VirtualFile): Pair<String, String> {
      val helpersLibDirectoryName: String = StringUtil.escapeCharCharacters(PyJupyterRemoteVariables.remoteLibName())
      val helpersPath: String
      val helpersProPath: String
      if (virtualFile !is JupyterRemoteVirtualFile) {
        // we must use path on remote, so, we mustn't use File.join because it is platform-dependent
        helpersPath = FileUtil.join(helpersLibDirectoryName, JupyterDebugLibs.HELPERS_PACKAGE)
        helpersProPath = FileUtil.join(helpersLibDirectoryName, JupyterDebugLibs.HELPERS_PRO_PACKAGE)
      }
      else {
        val relativePathToNotebook: Path = Path.of(virtualFile.remotePath.jupyterPath)
        // we need relative dir to the actual directory because we don't know pathSeparator on remotes from this site (we may be on windows) and server base usually goes from where we init it
        val subDirPrefix: String = if (relativePathToNotebook.nameCount == 1) {
          ""
        }
        else {
          "../".repeat(relativePathToNotebook.nameCount - 1)
        }

        // Escaped like the library name, since the result is embedded in a quoted Python string.
        val helpersLibDirectoryPath = StringUtil.escapeCharCharacters(subDirPrefix) + helpersLibDirectoryName
        helpersPath = FileUtil.join(helpersLibDirectoryPath, JupyterDebugLibs.HELPERS_PACKAGE)
        helpersProPath = FileUtil.join(helpersLibDirectoryPath, JupyterDebugLibs.HELPERS_PRO_PACKAGE)
      }
      return Pair(FileUtil.toSystemIndependentName(helpersPath), FileUtil.toSystemIndependentName(helpersProPath))
    }

    /**
     * Same prefix and bytecode line as the helpers code. It only turns tracing on and assumes
     * pydev_jupyter_utils is already importable.
     */
    fun enableTracingCommand(): String {
      val command = StringBuilder()
      command.append(PYDEV_COMMAND_PREFIX)
      command.append(DONT_WRITE_BYTECODE)
      command.append("import pydev_jupyter_utils\n")
      command.append("pydev_jupyter_utils.enable_tracing()\n")
      return command.toString()
    }

    /**
     * Mirror of enableTracingCommand, calling disable_tracing instead.
     */
    fun disableTracingCommand(): String {
      val command = StringBuilder()
      command.append(PYDEV_COMMAND_PREFIX)
      command.append(DONT_WRITE_BYTECODE)
      command.append("import pydev_jupyter_utils\n")
      command.append("pydev_jupyter_utils.disable_tracing()\n")
      return command.toString()
    }
  }

}
