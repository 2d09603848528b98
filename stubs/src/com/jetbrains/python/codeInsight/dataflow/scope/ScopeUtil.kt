// Stand-in for the Python plug-in's scopes: the file is the scope of a notebook's names.
package com.jetbrains.python.codeInsight.dataflow.scope

import com.intellij.psi.PsiElement
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner

object ScopeUtil {
  @JvmStatic
  fun getScopeOwner(element: PsiElement?): ScopeOwner? = element?.containingFile as? ScopeOwner
}
