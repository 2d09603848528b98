/*
 * Presents a Python thread's frames to the IDE debugger. Each frame's Python position is mapped
 * through JupyterRemotePositionConverter to a notebook editor position when the conversion
 * succeeds. getTopFrame builds only the first frame, and computeStackFrames builds every frame
 * from the requested index onward. Both produce nothing when the frame accessor has no project.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.py.debugger.JupyterEditorSourcePosition
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PyStackFrameInfo
import com.jetbrains.python.debugger.PyThreadInfo

class JupyterRemoteExecutionStack(private val frameAccessor: PyFrameAccessor, private val threadInfo: PyThreadInfo) : XExecutionStack(threadInfo.name) {
  override fun getTopFrame(): XStackFrame? {
    // Returns null both when the frame list is null and when it is empty.
    val topFrameInfo = threadInfo.frames?.firstOrNull() ?: return null
    val project = frameAccessor.project ?: return null
    // When the conversion fails, the frame is still created, but with a null source position.
    val sourcePosition = JupyterRemotePositionConverter().convertFromPython(topFrameInfo.position, topFrameInfo.name)?.let { JupyterEditorSourcePosition(it) }
    return JupyterRemotePyStackFrame(project, frameAccessor, topFrameInfo, sourcePosition)
  }

  override fun computeStackFrames(firstFrameIndex: Int, container: XStackFrameContainer) {
    val project = frameAccessor.project ?: return
    val stackFrames = mutableListOf<XStackFrame>()

    // With five frames and firstFrameIndex 1, this yields frames two to five. An index past the
    // end yields an empty list.
    for (frameInfo: PyStackFrameInfo in (threadInfo.frames ?: emptyList()).drop(firstFrameIndex)) {
      val sourcePosition = JupyterRemotePositionConverter().convertFromPython(frameInfo.position, frameInfo.name)?.let { JupyterEditorSourcePosition(it) }
      stackFrames += JupyterRemotePyStackFrame(project, frameAccessor, frameInfo, sourcePosition)
    }

    // Passing true marks this list as complete, so the debugger does not ask for more frames.
    container.addStackFrames(stackFrames, true)
  }
}
