/*
 * Uploads Python helper libraries to a Jupyter server so the variable view can use them there.
 * checkAndSetupRemoteLibs checks a setting and runs innerSetupLibs under background progress.
 * innerSetupLibs finds the notebook's session, resolves the server authority, and stops early if a
 * marker file already exists remotely. Otherwise it zips two local helper directories into a temp
 * file, uploads the zip, and runs Python in the kernel to extract and delete it. The work counts
 * as successful only when the kernel output contains SUCCESS.
 */
package com.intellij.jupyter.py.connections.execution.core

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.core.jupyter.remote.vfs.file.JupyterContentSyncHelper
import com.intellij.jupyter.py.debugger.JupyterDebugLibs
import com.intellij.jupyter.py.variables.PythonJupyterVarsCommandExecutor
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.withBackgroundProgress
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PyJupyterRemoteVariables {

  /**
   * Dots in the Pythonid plugin version become underscores, so version 1.2.3 gives
   * 1_2_3-pycharm-support-libs; with no plugin it gives undefined-pycharm-support-libs. A new
   * plugin version therefore leads to a fresh upload, because the existence check looks under this
   * folder.
   */
  fun remoteLibName(): String {
    val plugin = PluginManagerCore.getPlugin(PluginId.getId("Pythonid"))
    val pluginVersion = plugin?.version?.replace(".", "_") ?: "undefined"
    return "$pluginVersion-pycharm-support-libs"
  }

  /**
   * Failures other than cancellation are logged, not thrown, so the caller never sees an upload
   * error.
   */
  suspend fun checkAndSetupRemoteLibs(project: Project, virtualFile: VirtualFile, pathFromRoot: String) {
    try {
      if (!JupyterDSSettings.getInstance().uploadLibsToRemoteServer) {
        thisLogger().info("Libs will not be uploaded because the settings is disabled")
        return
      }
      withBackgroundProgress(project, JupyterBundle.message("progress.task.prepare.remove.jupyter"), true) {
        innerSetupLibs(project, virtualFile, pathFromRoot)
      }
    }
    catch (e: CancellationException) {
      // Rethrown first because the Throwable catch below would otherwise swallow coroutine
      // cancellation.
      throw e
    }
    catch (e: Throwable) {
      thisLogger().error("Cannot upload libs", e)
    }
  }

  private suspend fun innerSetupLibs(
    project: Project,
    virtualFile: VirtualFile,
    pathFromRoot: String,
  ) {
    val session = JupyterRuntimeService.getInstance(project).getSession(virtualFile)
    if (session == null) {
      thisLogger().warn("Cannot find session and init libs for variable view")
      return
    }

    val remoteLibraryFolderName = remoteLibName()
    val remoteLibraryZipName = "$remoteLibraryFolderName.zip"
    val configId = session.jupyterServer.connectionParameters.configId
    val config = JupyterConnectionSettingsManager.getInstance().getConfig(configId)
                 ?: error("Cannot find authority for config $configId")
    // error throws IllegalStateException, which checkAndSetupRemoteLibs catches and logs.
    val authority = config.getAuthority() ?: error("Cannot find authority for config $configId")
    val remotePathLibFolder = JupyterRemotePath.parse(authority, remoteLibraryFolderName)
    val remotePathLibZip = JupyterRemotePath.parse(authority, remoteLibraryZipName)
    // Only one file inside the helpers package is probed; if that file exists, the folder counts
    // as installed.
    if (isLibAlreadyExists(session, remotePathLibFolder)) {
      thisLogger().info("Variable view libs is already installed")
      return
    }

    val zipArchive = prepareZipWithLibraries()
    val libraryZipVirtualFile = VfsUtil.findFileByIoFile(zipArchive, true)
                                ?: error("Cannot find virtual file for $zipArchive")
    // The upload must finish before extraction, since the Python code opens and then removes this
    // zip.
    JupyterContentSyncHelper.uploadFileToRemote(libraryZipVirtualFile, remotePathLibZip)
    unzipOnServer(project, virtualFile, remoteLibraryZipName, pathFromRoot)
  }

  private suspend fun unzipOnServer(
    project: Project,
    virtualFile: VirtualFile,
    zipWithHelpersFileName: String,
    pathFromRoot: String
  ) {
    val zipWithHelpersPath = getZipWithHelpersPath(virtualFile, zipWithHelpersFileName, pathFromRoot)

    // The extraction folder is the zip path minus its extension, so it matches the folder name
    // that isLibAlreadyExists probes. The helper function is deleted after it runs so it does not
    // stay in the kernel namespace.
    val code = """
      def jupyter_extract_zip():
        import zipfile
        import os
        import traceback
        try:
            zip_path = os.path.normpath('${zipWithHelpersPath}')
            folder_path = os.path.splitext(zip_path)[0]  # gets 'jupyter_debug'
            with zipfile.ZipFile(zip_path, 'r') as zip_ref:
                zip_ref.extractall(folder_path)
            os.remove(zip_path)
            print("SUCCESS")
        except Exception as e:
            print(f"ERROR: {str(e)}")
            print("Stacktrace:")
            print(traceback.format_exc())
      jupyter_extract_zip()
      del jupyter_extract_zip
      """.trimIndent()
    val output = executeCommand(project, code, virtualFile)
    // Any output containing SUCCESS passes, and anything else becomes an error carrying the kernel
    // output.
    if (!output.contains("SUCCESS")) {
      error("Cannot extract Pycharm Utils archive on server.\n Output:\n$output")
    }
  }

  private fun getZipWithHelpersPath(
    virtualFile: VirtualFile,
    zipWithHelpersFileName: String,
    notebookPathFromServerRoot: String
  ): String {
    // Escaped because the result is placed inside a single-quoted Python string literal.
    val escapedZipWithHelpersFileName = StringUtil.escapeCharCharacters(zipWithHelpersFileName)
    // For a remote notebook, one ../ is added per directory above it. For example, a/b/nb.ipynb
    // has nameCount 3, which gives ../../ plus the zip name, climbing from the notebook's
    // directory to the server root.
    val zipWithHelpersPath = if (virtualFile !is JupyterRemoteVirtualFile) {
      escapedZipWithHelpersFileName
    } else {
      // The path is resolved relative to the notebook's directory on the server
      val relativePathToNotebook = Path.of(notebookPathFromServerRoot)
      val subDirPrefix = if (relativePathToNotebook.nameCount == 1) "" else "../".repeat(relativePathToNotebook.nameCount - 1)
       StringUtil.escapeCharCharacters(subDirPrefix) + escapedZipWithHelpersFileName
    }
    // Backslashes become forward slashes, so the path is written the same way on every host OS.
    return FileUtil.toSystemIndependentName(zipWithHelpersPath)
  }

  private suspend fun executeCommand(project: Project, code: String, virtualFile: VirtualFile): String {
    val commandExecutor = PythonJupyterVarsCommandExecutor.getInstance(project)
    // The closure gets the executor, the code and the file, and runs on the IO dispatcher; its
    // string result is the kernel output that unzipOnServer inspects.
    return withContext(Dispatchers.IO, PyJupyterRemoteVariablesExecuteCommandExecuteCommandClosure(commandExecutor, code, virtualFile))
  }

  private suspend fun isLibAlreadyExists(session: JupyterNotebookSession, remotePath: JupyterRemotePath): Boolean {
    val remoteLibPathForCheck = remotePath.resolve(JupyterDebugLibs.HELPERS_PACKAGE).resolve("pydev_jupyter_plugin.py")
    val contentsApi = session.jupyterServer.client.fileContentsApi
    return contentsApi.getFileNode(remoteLibPathForCheck, includeContent = false) != null
  }

  private suspend fun prepareZipWithLibraries(): File {
    // The temp file is marked for deletion on exit, and its name starts with the versioned library
    // name.
    val tempZipFile = FileUtil.createTempFile(remoteLibName(), ".zip", true)
    // Both helper directories go into one archive, which the server extracts into a single folder.
    archiveToZipFile(tempZipFile.toPath(), listOf(File(JupyterDebugLibs.pythonHelper), File(JupyterDebugLibs.jupyterHelper)))
    return tempZipFile
  }

  internal suspend fun archiveToZipFile(targetZip: Path, dirsToAdd: List<File>) {
    // Archiving runs on the IO dispatcher so file writes do not block the caller's dispatcher.
    withContext(Dispatchers.IO, PyJupyterRemoteVariablesArchiveToZipFileClosure2(targetZip, dirsToAdd))
  }
}
