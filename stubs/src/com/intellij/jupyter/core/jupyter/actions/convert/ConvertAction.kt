// Stand-in for the Jupyter core plug-in's convert action: converts each selected notebook to a file of the target language beside it.
package com.intellij.jupyter.core.jupyter.actions.convert

import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.lang.Language
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class ConvertAction : AnAction() {
  abstract val sourceLanguage: Language
  abstract val targetLanguage: Language

  abstract fun isSupported(e: AnActionEvent): Boolean
  abstract fun getFile(e: AnActionEvent): List<VirtualFile>?
  abstract fun loadContents(virtualFile: VirtualFile): NotebookCellsContents?
  abstract fun writeContents(virtualFile: VirtualFile, content: NotebookCellsContents, project: Project)

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null && isSupported(e)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val extension = FileTypeManager.getInstance().registeredFileTypes.first { (it as? LanguageFileType)?.language == targetLanguage }.defaultExtension
    for (file in getFile(e).orEmpty()) {
      val contents = loadContents(file) ?: continue
      val parent = file.parent ?: continue
      val name = "${file.nameWithoutExtension}.$extension"
      val target = parent.findChild(name) ?: parent.createChildData(this, name)
      writeContents(target, contents, project)
      println("[convert] ${file.path} -> ${target.path}")
    }
  }
}
