// Stand-in for IntelliJ Platform's PSI: files and folders of a project as elements.
package com.intellij.psi

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

abstract class PsiElement(val project: Project) : UserDataHolderBase() {
  abstract val text: String?
  open val parent: PsiElement? get() = null
  open val containingFile: PsiFile? get() = parent?.containingFile
  open val textRange: TextRange get() = TextRange(0, text?.length ?: 0)
  val textOffset: Int get() = textRange.startOffset
  open val children: List<PsiElement> get() = emptyList()

  open fun accept(visitor: PsiElementVisitor) = visitor.visitElement(this)
}

open class PsiElementVisitor {
  open fun visitElement(element: PsiElement) {}
}

/** The PSI of a file in a language. */
class FileViewProvider(private val project: Project, val virtualFile: VirtualFile) {
  fun getPsi(language: Language): PsiFile? = PsiLanguageFiles.create(project, virtualFile, language)
}

/** Python and its dialects are parsed; other languages give a plain file. */
object PsiLanguageFiles {
  fun create(project: Project, file: VirtualFile, language: Language): PsiFile =
    if (language.isKindOf(com.jetbrains.python.PythonLanguage.INSTANCE)) com.jetbrains.python.psi.PyFile(project, file) else PsiFile(project, file)
}

@Service(Service.Level.PROJECT)
class PsiDocumentManager(private val project: Project) {
  fun commitDocument(document: Document) {}
  /**
   * Nothing is committed and every document counts as committed, since file text is read from the
   * document on each access.
   */
  fun isCommitted(document: Document): Boolean = true
  fun getPsiFile(document: Document): PsiFile? = FileDocumentManager.getInstance().getFile(document)?.let { PsiManager.getInstance(project).findFile(it) }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiDocumentManager = project.getService(PsiDocumentManager::class.java)
  }
}

open class PsiFile(project: Project, val virtualFile: VirtualFile) : PsiElement(project) {
  /**
   * This gives null for every offset; the platform returns the leaf element at the offset.
   */
  open fun findElementAt(offset: Int): PsiElement? = null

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
  /**
   * Each call gives a new plain PsiFile, even for Python files; the platform keeps one file
   * element per file, of the file's language.
   */
  fun findFile(file: VirtualFile): PsiFile? = if (file.isDirectory || !file.isValid) null else PsiFile(project, file)

  fun findDirectory(file: VirtualFile): PsiDirectory? = if (file.isDirectory) PsiDirectory(project, file) else null

  fun findViewProvider(file: VirtualFile): FileViewProvider? = if (file.isDirectory) null else FileViewProvider(project, file)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)

    internal fun documentText(file: VirtualFile): String? =
      com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(file)?.text
  }
}
