@file:JvmName("JupyterInlinePainterKt")

package com.intellij.jupyter.py.variables.inline

import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

fun getPythonJupyterPsiFile(project: Project, originalFile: VirtualFile): PsiFile? {
  ApplicationManager.getApplication().assertReadAccessAllowed()
  if(project.isDisposed) return null
  val vFile = JupyterHelper.getJupyterVirtualFileByOriginalVirtualFile(originalFile) ?: return null
  return PsiManager.getInstance(project).findViewProvider(vFile.file)?.getPsi(JupyterPyDialect)
}
