// Stand-in for IntelliJ Platform's debugger frames and values: containers whose children are computed into a node.
package com.intellij.xdebugger.frame

import com.intellij.xdebugger.XSourcePosition
import javax.swing.Icon

fun interface XCompositeNode {
  fun addChildren(children: XValueChildrenList, last: Boolean)
}

abstract class XValueContainer {
  /**
   * Calls nothing on node, so it never learns that the children are complete; the platform's
   * default adds XValueChildrenList.EMPTY as the last children.
   */
  open fun computeChildren(node: XCompositeNode) {}
}

abstract class XValue : XValueContainer()

abstract class XNamedValue(val name: String) : XValue() {
  /** What the variables view shows of the value. */
  open fun presentation(): String = name
}

abstract class XValueGroup(val name: String) : XValueContainer()

abstract class XStackFrame : XValueContainer() {
  open val sourcePosition: XSourcePosition? get() = null
}

abstract class XExecutionStack(val displayName: String?, val icon: Icon? = null) {
  abstract fun getTopFrame(): XStackFrame?
  abstract fun computeStackFrames(firstFrameIndex: Int, container: XStackFrameContainer)

  interface XStackFrameContainer {
    fun addStackFrames(stackFrames: List<XStackFrame>, last: Boolean)
  }
}

abstract class XSuspendContext {
  open val activeExecutionStack: XExecutionStack? get() = null
}

class XValueChildrenList(initialCapacity: Int = 0) {
  private val names = ArrayList<String>(initialCapacity)
  private val values = ArrayList<XValue>(initialCapacity)
  val topGroups = mutableListOf<XValueGroup>()

  fun add(name: String, value: XValue) {
    names += name
    values += value
  }

  fun add(value: XNamedValue) = add(value.name, value)
  fun addTopGroup(group: XValueGroup) { topGroups += group }
  fun size(): Int = values.size
  fun getName(i: Int): String = names[i]
  fun getValue(i: Int): XValue = values[i]

  companion object {
    @JvmField
    val EMPTY = XValueChildrenList()
  }
}
