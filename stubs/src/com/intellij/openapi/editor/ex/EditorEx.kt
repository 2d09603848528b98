// Stand-in for IntelliJ Platform's extended editor: the editor of a file.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.VirtualFile

interface EditorEx : Editor {
  val virtualFile: VirtualFile?
}
