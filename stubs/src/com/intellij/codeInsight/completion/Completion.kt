// Stand-in for IntelliJ Platform's completion: the element at the caret, and lookup elements matched by prefix.
package com.intellij.codeInsight.completion

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class CompletionParameters(val position: PsiElement, val originalFile: PsiFile, val offset: Int, val editor: Editor)

open class PrefixMatcher(val prefix: String) {
  open fun prefixMatches(name: String): Boolean = name.startsWith(prefix)
}

class PlainPrefixMatcher(prefix: String) : PrefixMatcher(prefix)
