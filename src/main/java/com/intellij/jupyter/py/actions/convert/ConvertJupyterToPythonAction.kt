/*
 * Converts Jupyter notebooks to Python source by splitting a notebook into cells with the Jupyter
 * interval generator, then writing those cells out with the Python cell edit helper. isSupported
 * matches files by extension, while getFile matches them by the language of their file type.
 * loadContents parses a file into cells, and writeContents renders cells as Python text into a
 * given file.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.jupyter.core.jupyter.actions.convert.ConvertAction
import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.notebooks.visualization.IntervalsGenerator
import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileUtil
import com.jetbrains.python.PythonLanguage

class ConvertJupyterToPythonAction : ConvertAction() {
  override val sourceLanguage: Language = JupyterLanguage

  override val targetLanguage: Language = PythonLanguage.INSTANCE

  override fun isSupported(e: AnActionEvent): Boolean {
    // A missing or empty file array disables the action.
    val files = e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY) ?: return false
    if (files.isEmpty()) return false
    // Every selected file must carry the notebook extension, so a single other file disables the
    // action.
    return files.all { it.extension == JupyterFileType.defaultExtension }
  }

  override fun getFile(e: AnActionEvent): List<VirtualFile>? {
    // Unlike isSupported, this matches on the file type's language and drops any file whose type
    // is not a language type; a missing array gives null.
    return e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY)?.filter {
      val fileType: LanguageFileType? = it.fileType as? LanguageFileType
      fileType?.language == sourceLanguage
    }
  }

  override fun loadContents(virtualFile: VirtualFile): NotebookCellsContents? {
    // Uses the document found for the file if there is one; otherwise it builds a detached
    // document from the file's loaded text.
    val document: Document = VirtualFileUtil.findDocument(virtualFile) ?: DocumentImpl(LoadTextUtil.loadText(virtualFile))
    val composer: IntervalsGenerator = NotebookCellLinesProvider.forLanguage(sourceLanguage) ?: return null
    // Returns null, rather than empty content, when no generator exists for the source language or
    // the generator produces no intervals.
    val cells = composer.makeIntervals(document) ?: return null
    return NotebookCellsContents(document.text, cells, language = sourceLanguage)
  }

  override fun writeContents(virtualFile: VirtualFile, content: NotebookCellsContents, project: Project) {
    // If no edit helper exists for Python, the method returns without touching the file.
    val composer: NotebookCellLinesEditHelper = NotebookCellLinesEditHelper.forLanguage(targetLanguage) ?: return
    val text: String = composer.makeInsertedCells(content, 0)
    // Replaces the target file's entire text with the rendered cells.
    VirtualFileUtil.writeText(virtualFile, text)
  }
}
