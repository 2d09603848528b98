// Stand-in for IntelliJ Platform's PSI: files and folders of a project as elements.
package com.intellij.psi

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile

abstract class PsiElement(val project: Project) : UserDataHolderBase() {
  abstract val text: String?
  open val parent: PsiElement? get() = null
  open val containingFile: PsiFile? get() = parent?.containingFile
}

open class PsiFile(project: Project, val virtualFile: VirtualFile) : PsiElement(project) {
  val name: String get() = virtualFile.name
  override val text: String? get() = PsiManager.documentText(virtualFile)
  override val parent: PsiDirectory? get() = virtualFile.parent?.let { PsiDirectory(project, it) }
  override val containingFile: PsiFile get() = this
}

class PsiDirectory(project: Project, val virtualFile: VirtualFile) : PsiElement(project) {
  val name: String get() = virtualFile.name
  override val text: String? get() = null
  override val parent: PsiDirectory? get() = virtualFile.parent?.let { PsiDirectory(project, it) }

  fun findFile(name: String): PsiFile? = virtualFile.findChild(name)?.let { PsiManager.getInstance(project).findFile(it) }
}

@Service(Service.Level.PROJECT)
class PsiManager(private val project: Project) {
  fun findFile(file: VirtualFile): PsiFile? = if (file.isDirectory || !file.isValid) null else PsiFile(project, file)

  fun findDirectory(file: VirtualFile): PsiDirectory? = if (file.isDirectory) PsiDirectory(project, file) else null

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)

    internal fun documentText(file: VirtualFile): String? =
      com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(file)?.text
  }
}
