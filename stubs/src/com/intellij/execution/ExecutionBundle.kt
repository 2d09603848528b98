// Stand-in for IntelliJ Platform's execution messages.
package com.intellij.execution

import com.intellij.DynamicBundle

object ExecutionBundle : DynamicBundle("messages.ExecutionBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
