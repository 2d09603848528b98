// Stand-in for IntelliJ Platform's extended editor: the editor of a file, its highlighter, placeholder and scheme.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.vfs.VirtualFile

interface EditorEx : Editor {
  val virtualFile: VirtualFile?
  override var colorsScheme: EditorColorsScheme
  var highlighter: Any?
  fun setRendererMode(value: Boolean)
  fun setPlaceholder(text: String?)
  fun setShowPlaceholderWhenFocused(value: Boolean)
  fun setFile(file: VirtualFile)
}
