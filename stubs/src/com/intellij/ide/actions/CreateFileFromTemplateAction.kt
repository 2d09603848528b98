// Stand-in for IntelliJ Platform's create-file-from-template action: asks the name and the kind, creates the file in the selected folder, opens it.
package com.intellij.ide.actions

import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import javax.swing.Icon

class CreateFileFromTemplateDialog private constructor() {
  class Builder internal constructor() {
    internal var title: String? = null
    internal val kinds = mutableListOf<Pair<String, String>>()

    fun setTitle(title: String): Builder = apply { this.title = title }

    fun addKind(kind: String, icon: Icon?, templateName: String): Builder = apply { kinds += kind to templateName }
  }
}

abstract class CreateFileFromTemplateAction : AnAction() {
  protected abstract fun buildDialog(project: Project, directory: PsiDirectory, builder: CreateFileFromTemplateDialog.Builder)

  protected abstract fun getActionName(directory: PsiDirectory, newName: String, templateName: String): String

  protected open fun getDefaultTemplateProperty(): String? = null

  /**
   * Creates nothing here and gives null, so actionPerformed stops; the platform's default creates
   * the file from the template.
   */
  protected open fun createFileFromTemplate(name: String, template: FileTemplate, dir: PsiDirectory): PsiFile? = null

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null && e.getData(CommonDataKeys.VIRTUAL_FILE) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val selected = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    val directory = PsiManager.getInstance(project).findDirectory(if (selected.isDirectory) selected else selected.parent ?: return) ?: return
    val builder = CreateFileFromTemplateDialog.Builder()
    buildDialog(project, directory, builder)
    // Only the first kind added is used; the platform's dialog lets the user pick any kind.
    val (kind, templateName) = builder.kinds.firstOrNull() ?: return
    val name = Messages.showInputDialog(project, "$kind name:", builder.title, null)?.trim()?.ifEmpty { null } ?: return
    val file = createFileFromTemplate(name, FileTemplateManager.getInstance(project).getInternalTemplate(templateName), directory) ?: return
    FileEditorManager.getInstance(project).openFile(file.virtualFile, true)
  }
}
