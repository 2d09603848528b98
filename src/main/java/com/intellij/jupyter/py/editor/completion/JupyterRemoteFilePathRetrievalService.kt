/*
 * Supplies remote path completions inside Python string literals in notebooks backed by a remote
 * Jupyter server. The text typed before the caret is split into a parent directory and a name
 * prefix. A small Python script runs in the kernel to list that directory. Its JSON reply maps
 * each entry to a file-or-directory flag, which becomes lookup elements filtered by the prefix.
 * Every failed check returns an empty map instead of throwing.
 */
package com.intellij.jupyter.py.editor.completion

import com.fasterxml.jackson.core.JsonProcessingException
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.PlainPrefixMatcher
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCodeWrapper
import com.intellij.jupyter.core.jupyter.connections.execution.isLocal
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServerUtils
import com.intellij.jupyter.py.variables.PythonJupyterVarsCommandExecutor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.util.PlatformIcons
import com.jetbrains.python.PythonRuntimeService
import com.jetbrains.python.codeInsight.completion.RemoteFilePathRetrievalService
import com.jetbrains.python.codeInsight.completion.RuntimeLookupElement
import com.jetbrains.python.psi.PyStringElement
import javax.swing.Icon

/**
 * Retrieves file system paths information for Remote File Path Completion.
 */
class JupyterRemoteFilePathRetrievalService : RemoteFilePathRetrievalService {

  companion object {
    /**
     * The script prints a JSON object whose "files" value maps each entry name in the directory to
     * true for files and false for anything else. On an exception it prints a traceback to stdout,
     * which then fails JSON parsing in getFilesFromRemoteServer.
     */
    private fun makeCommandForExtractingPathNames(rootDirectory: String) =
      """
try:
    print(__import__('json').dumps({"files": {f: __import__('os').path.isfile(__import__('os').path.join(${JupyterCodeWrapper.wrapString(rootDirectory)}, f)) for f in __import__('os').listdir(${JupyterCodeWrapper.wrapString(rootDirectory)})}}))
except Exception as e:
    __import__('traceback').print_exc(file=__import__('sys').stdout)
"""

    /**
     * Only '/' is searched for, which relies on FileUtil.normalize having converted backslashes
     * first.
     */
    private const val SEPARATOR = '/'
  }

  /**
   * The input @param [content] describes the path to file system artifact (not necessarily an existing one).
   *
   * Returns the parent directory (including the trailing separator) and the user-inputted name.
   * ```
   *             content                         user-inputted name   parent directory
   *        "/Users/someone/a.py"   ->             "a.py"          "/Users/someone/"
   *        "Users/someone/a.py"    ->             "a.py"          "Users/someone/"
   *        "directory"             ->             "directory"     ""
   * ```
   *
   */
  private fun extractPossibleParentPath(content: String): Pair<String, String> {
    val independentPath = FileUtil.normalize(content)
    // For "src/a" the index is 3, giving ("src/", "a"). For "src/" the prefix is empty, so every
    // entry in src matches.
    val index = independentPath.lastIndexOf(SEPARATOR)

    // With no separator the content counts as a bare name in the current directory, and it is
    // returned unnormalized.
    if (index == -1) {
      return "" to content
    }


    // The parent keeps its trailing separator because the range 0..index is inclusive.
    return independentPath.substring(0..index) to independentPath.substring(index + 1 until independentPath.length)
  }

  private fun isKernelReady(project: Project, virtualFile: VirtualFile): Boolean {
    val service = JupyterRuntimeService.getInstance(project)
    val session = service.getSession(virtualFile)
    // A missing session or kernel client gives null, which is not IDLE. A busy kernel therefore
    // also yields no completions.
    return session?.kernelClient?.executionState == JupyterExecutionState.IDLE
  }

  private fun getFilesFromRemoteServer(
    project: Project,
    notebookVirtualFile: BackedNotebookVirtualFile,
    possibleRoot: String,
  ): Map<String, Boolean> {
    // A blank parent, as for a bare name, lists "./", the kernel process's working directory.
    val rootDirectory = possibleRoot.ifBlank { "./" }
    val service = JupyterRuntimeService.getInstance(project)

    // Both checks run before the command, so nothing is sent to a kernel without a session or to
    // one still executing.
    if (service.getNotebookSession(notebookVirtualFile) == null) {
      return emptyMap()
    }

    if (!isKernelReady(project, notebookVirtualFile.file)) {
      return emptyMap()
    }

    val cmd = makeCommandForExtractingPathNames(rootDirectory)
    // The raw output is kept so it can be logged when it is not valid JSON.
    val data = PythonJupyterVarsCommandExecutor.getInstance(project).executeCommand(cmd, notebookVirtualFile)

    try {
      val filesTypeReference = JupyterRemoteFilePathRetrievalServiceGetFilesFromRemoteServerTypeRefClosure()
      val result: Map<String, Map<String, Boolean>> = jackson.readValue(data, filesTypeReference)
      // Valid JSON without a "files" key also yields no completions.
      return result["files"] ?: emptyMap()
    }
    catch (err: JsonProcessingException) {
      Logger.getInstance(JupyterRemoteFilePathRetrievalService::class.java)
        .warn("Remote path completion: incorrect python script call for $possibleRoot (with error $data): ${err.message}")

      // A parse failure is logged at warn level and degrades to an empty result rather than
      // breaking completion.
      return emptyMap()
    }
  }

  private fun getIcon(completion: String, isFile: Boolean): Icon {
    return if (isFile) {
      // The extension is the text after the last dot, so "a.tar.gz" gives "gz", and a name without
      // a dot gives an empty extension.
      FileTypeManager.getInstance().getFileTypeByExtension(completion.substringAfterLast(".", "")).icon
    }
    else {
      PlatformIcons.FOLDER_ICON
    }
  }

  private fun canComplete(project: Project, originalFile: PsiFile, notebookVirtualFile: BackedNotebookVirtualFile): Boolean {
    // Notebooks with no associated Jupyter server are skipped.
    val server = JupyterServerUtils.getJupyterServer(project, notebookVirtualFile.file) ?: return false

    // Local servers are excluded because this service only handles remote paths.
    if (server.connectionParameters.isLocal()) {
      return false
    }

    // Strings typed in the PyDev console are excluded.
    return !PythonRuntimeService.getInstance().isInPydevConsole(originalFile)
  }

  private fun getContent(parameters: CompletionParameters): String? {
    val currentElement = parameters.position
    if (currentElement !is PyStringElement) {
      return null
    }

    val text = currentElement.text
    // Both offsets are made relative to the element. For a literal 'abc' starting at offset 10
    // with the caret after "ab" (offset 13), this is substring(1, 3) = "ab", the typed text before
    // the caret without the quote.
    return text.substring(currentElement.contentRange.startOffset, parameters.offset - currentElement.textRange.startOffset)
  }

  override fun retrieveRemoteFileLookupElements(parameters: CompletionParameters): Map<String, RuntimeLookupElement> {
    val project = parameters.editor.project ?: return emptyMap()
    val originalFile = parameters.originalFile

    val virtualFile = originalFile.virtualFile ?: return emptyMap()
    val notebookVirtualFile = BackedNotebookVirtualFile.takeIfBacked(virtualFile) ?: return emptyMap()

    if (!canComplete(project, originalFile, notebookVirtualFile)) {
      return emptyMap()
    }

    // Completion applies only when the caret is inside a Python string element.
    val content = getContent(parameters) ?: return emptyMap()

    // The parent directory is what the kernel lists, and the prefix is the partial name still
    // being typed.
    val (parentPath, prefix) = extractPossibleParentPath(content)

    val files = getFilesFromRemoteServer(project, notebookVirtualFile, parentPath)

    // Keys stay the entry names returned by the kernel. Each value shows a file-type icon for
    // files and a folder icon otherwise.
    return files.mapValues { (completion, isFile) ->
      val builder = LookupElementBuilder
        .create(completion)
        .withTypeText("Remote path")
        .withIcon(getIcon(completion, isFile))

      // All entries share the same plain prefix matcher, so the typed name filters the listing.
      RuntimeLookupElement(builder, PlainPrefixMatcher(prefix))
    }
  }
}
