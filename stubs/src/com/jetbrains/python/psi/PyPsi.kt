// Stand-in for the Python plug-in's PSI of notebooks (their Python dialect): the names, assignment targets and string literals of the code cells, found
// line by line (a string left open runs to the end of its line).
package com.jetbrains.python.psi

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner

abstract class PyElement(private val file: PyFile, final override val text: String, final override val textRange: TextRange) : PsiElement(file.project) {
  override val parent: PsiElement get() = file
}

class PyReferenceExpression internal constructor(file: PyFile, text: String, range: TextRange) : PyElement(file, text, range) {
  val name: String get() = text
  override fun accept(visitor: PsiElementVisitor) = if (visitor is PyElementVisitor) visitor.visitPyReferenceExpression(this) else visitor.visitElement(this)
}

class PyTargetExpression internal constructor(file: PyFile, text: String, range: TextRange) : PyElement(file, text, range) {
  val name: String get() = text
  override fun accept(visitor: PsiElementVisitor) = if (visitor is PyElementVisitor) visitor.visitPyTargetExpression(this) else visitor.visitElement(this)
}

/**
 * Here a quote is always one character and a prefix such as r or f is never part of the element,
 * unlike the plug-in's strings, whose content range skips prefixes and triple quotes.
 */
class PyStringElement internal constructor(file: PyFile, text: String, range: TextRange) : PyElement(file, text, range) {
  /** The range of the string's content within the element, without its quotes. */
  val contentRange: TextRange get() = TextRange(1, if (text.length > 1 && text.last() == text.first()) text.length - 1 else text.length)
}

open class PyElementVisitor : PsiElementVisitor() {
  open fun visitPyReferenceExpression(node: PyReferenceExpression) = visitElement(node)
  open fun visitPyTargetExpression(node: PyTargetExpression) = visitElement(node)
}

open class PyRecursiveElementVisitor : PyElementVisitor() {
  override fun visitElement(element: PsiElement) = element.children.forEach { it.accept(this) }
}

class PyFile(project: Project, virtualFile: VirtualFile) : PsiFile(project, virtualFile), ScopeOwner {
  override val children: List<PsiElement> by lazy { parse() }

  /**
   * This gives null between collected elements and also matches at an element's end offset, unlike
   * the platform, which gives the leaf holding the offset, whitespace and comments included.
   */
  override fun findElementAt(offset: Int): PsiElement? = children.find { offset >= it.textRange.startOffset && offset <= it.textRange.endOffset }

  private fun parse(): List<PsiElement> {
    val text = FileDocumentManager.getInstance().getDocument(virtualFile)?.text ?: return emptyList()
    val token = Regex("""#.*|'[^'\n]*'?|"[^"\n]*"?|(?<![.\w])[A-Za-z_]\w*(?=(\s*=(?!=))?)""")
    val elements = mutableListOf<PsiElement>()
    var offset = 0
    var inCode = true
    for (line in text.split('\n')) {
      if (line.startsWith("#%%")) inCode = line.trimEnd() == "#%%"
      else if (inCode) for (m in token.findAll(line)) {
        val range = TextRange(offset + m.range.first, offset + m.range.last + 1)
        when {
          m.value.startsWith("#") -> Unit
          m.value[0] == '\'' || m.value[0] == '"' -> elements += PyStringElement(this, m.value, range)
          m.value in KEYWORDS -> Unit
          m.groups[1] != null -> elements += PyTargetExpression(this, m.value, range)
          else -> elements += PyReferenceExpression(this, m.value, range)
        }
      }
      offset += line.length + 1
    }
    return elements
  }

  companion object {
    private val KEYWORDS = setOf("False", "None", "True", "and", "as", "assert", "async", "await", "break", "class", "continue", "def", "del", "elif",
                                 "else", "except", "finally", "for", "from", "global", "if", "import", "in", "is", "lambda", "nonlocal", "not", "or",
                                 "pass", "raise", "return", "try", "while", "with", "yield")
  }
}
