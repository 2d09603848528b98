// Stand-in for IntelliJ Platform's LoadTextUtil: a file's text as its file type reads it.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.vfs.VirtualFile

object LoadTextUtil {
  /**
   * Line separators stay as read here; the platform turns them into \n.
   */
  @JvmStatic
  fun loadText(file: VirtualFile): CharSequence = file.fileType.loadText(file.contentsToByteArray())
}
