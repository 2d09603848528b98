// Stand-in for IntelliJ Platform's line breakpoints.
package com.intellij.xdebugger.breakpoints

import com.intellij.openapi.vfs.VirtualFile

class XLineBreakpoint<P>(val file: VirtualFile, val line: Int)
