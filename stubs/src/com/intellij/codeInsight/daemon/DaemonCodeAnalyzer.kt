// Stand-in for IntelliJ Platform's highlighting daemon: the stand-in highlights nothing.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

@Service(Service.Level.PROJECT)
class DaemonCodeAnalyzer {
  /**
   * Ignored here; the platform switches highlighting for the file.
   */
  fun setHighlightingEnabled(file: PsiFile, value: Boolean) {}

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DaemonCodeAnalyzer = project.getService(DaemonCodeAnalyzer::class.java)
  }
}
