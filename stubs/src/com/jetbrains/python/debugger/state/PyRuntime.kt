// Stand-in for the Python plug-in's runtime state of a notebook: its global variables and their view.
package com.jetbrains.python.debugger.state

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.impl.frame.XStandaloneVariablesView
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PyStackFrame
import javax.swing.tree.TreeNode

data class PythonGlobalVariables(val values: XValueChildrenList?, val tree: XDebuggerTree?)

interface PyRuntime {
  fun getXValueChildrenList(notebookVirtualFile: VirtualFile): XValueChildrenList?
  fun getGlobalPythonVariables(virtualFile: VirtualFile, project: Project): List<TreeNode>?
  fun getFrameAccessor(notebookVirtualFile: VirtualFile): PyFrameAccessor?
  fun createVariablesView(notebookVirtualFile: VirtualFile, stackFrame: PyStackFrame): XStandaloneVariablesView?
  fun updateVariablesView(notebookVirtualFile: VirtualFile, variablesView: XStandaloneVariablesView)
}
