// Stand-in for the Jupyter core plug-in's notebook files: a notebook file and its model (language, kernel spec, cells), the language
// of a kernel language being the dialect that a plug-in registers for it.
package com.intellij.jupyter.core.core.impl.file

import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile

class JupyterNotebook(val language: Language, val kernelSpec: JupyterKernelSpec?, val cellsCount: Int)

class BackedNotebookVirtualFile private constructor(val file: VirtualFile) {
  val originFile: VirtualFile get() = file

  val notebookOrNull: JupyterNotebook? get() = runCatching { notebook }.getOrNull()

  val notebook: JupyterNotebook
    get() {
      val bytes = file.contentsToByteArray()
      val spec = if (bytes.isEmpty()) null else jackson.readTree(bytes)["metadata"]?.get("kernelspec")
      val kernelSpec = spec?.let { JupyterKernelSpec(it["name"].asText(), it["display_name"]?.asText() ?: "", it["language"]?.asText() ?: "") }
      val dialect = PluginDialects.dialects.find { it["language"] == (kernelSpec?.language ?: "python") }?.get("implementation")
      val language = dialect?.let { ApplicationManager.getApplication().instantiate(Class.forName(it)) as Language } ?: JupyterLanguage
      val cells = FileDocumentManager.getInstance().getDocument(file)?.let { JupyterFileType.splitCells(it.charsSequence).size } ?: 0
      return JupyterNotebook(language, kernelSpec, cells)
    }

  override fun equals(other: Any?) = other is BackedNotebookVirtualFile && other.file == file
  override fun hashCode() = file.hashCode()
  override fun toString() = file.toString()

  private object PluginDialects {
    val dialects = com.intellij.ide.plugins.PluginXml.extensions("org.jetbrains.plugins.notebooks.jupyterLanguageDialect")
  }

  companion object {
    @JvmStatic
    fun takeIfBacked(file: VirtualFile): BackedNotebookVirtualFile? = if (file.fileType == JupyterFileType) BackedNotebookVirtualFile(file) else null

    @JvmStatic
    fun takeBackend(file: VirtualFile): BackedNotebookVirtualFile = takeIfBacked(file) ?: error("$file is not a notebook")
  }
}
