// Stand-in for IntelliJ Platform's debugger: positions in files.
package com.intellij.xdebugger

import com.intellij.openapi.vfs.VirtualFile

interface XSourcePosition {
  val line: Int
  val offset: Int
  val file: VirtualFile
}
