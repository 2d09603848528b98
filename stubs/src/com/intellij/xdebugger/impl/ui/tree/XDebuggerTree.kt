// Stand-in for IntelliJ Platform's debugger tree: a Swing tree of values, each node the value's presentation.
package com.intellij.xdebugger.impl.ui.tree

import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeNode

class XDebuggerTreeNode(text: String) : DefaultMutableTreeNode(text) {
  val children: List<TreeNode> get() = (0 until childCount).map { getChildAt(it) }
}

class XDebuggerTree : JTree(DefaultTreeModel(XDebuggerTreeNode(""))) {
  val root: XDebuggerTreeNode get() = model.root as XDebuggerTreeNode
}
