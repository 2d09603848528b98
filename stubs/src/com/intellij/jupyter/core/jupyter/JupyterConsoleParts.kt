// Stand-in for the Jupyter core plug-in's console parts: the console key of notebook files, the output inlays of a console, and
// its highlighter.
package com.intellij.jupyter.core.jupyter

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

object JupyterConsoleUtil {
  @JvmField val JUPYTER_CONSOLE_KEY = Key.create<Boolean>("JUPYTER_CONSOLE_KEY")
}

class JupyterConsoleCustomizer private constructor() {
  fun addConsoleOutputInlayManager(editor: Editor) {}

  companion object {
    private val instance = JupyterConsoleCustomizer()

    @JvmStatic
    fun getInstance(): JupyterConsoleCustomizer = instance
  }
}

class JupyterEditorHighlighter(val project: Project?, val file: VirtualFile?, val scheme: EditorColorsScheme)
