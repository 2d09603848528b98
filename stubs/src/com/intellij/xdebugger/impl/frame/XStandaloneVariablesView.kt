// Stand-in for IntelliJ Platform's variables view of a frame: the frame's values, and the children of containers, in a tree.
package com.intellij.xdebugger.impl.frame

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.frame.XNamedValue
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueContainer
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTreeNode
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.tree.DefaultTreeModel

class XStandaloneVariablesView(val project: Project, editorsProvider: Any, private val stackFrame: XStackFrame) : Disposable {
  val tree = XDebuggerTree()
  val panel = JPanel(BorderLayout()).also { it.add(tree, BorderLayout.CENTER) }

  init {
    rebuildView()
  }

  fun rebuildView() {
    tree.root.removeAllChildren()
    // Builds two levels, the frame's values and their children, at once, where the platform's tree
    // loads deeper levels when a node is expanded.
    addChildren(tree.root, stackFrame, 2)
    (tree.model as DefaultTreeModel).reload()
  }

  private fun addChildren(node: XDebuggerTreeNode, container: XValueContainer, depth: Int) {
    if (depth == 0) return
    container.computeChildren { children: XValueChildrenList, _ ->
      for (i in 0 until children.size()) {
        val value = children.getValue(i)
        val child = XDebuggerTreeNode((value as? XNamedValue)?.presentation() ?: children.getName(i))
        node.add(child)
        addChildren(child, value, depth - 1)
      }
      children.topGroups.forEach { group -> XDebuggerTreeNode(group.name).also { node.add(it); addChildren(it, group, depth - 1) } }
    }
  }

  override fun dispose() {}
}
