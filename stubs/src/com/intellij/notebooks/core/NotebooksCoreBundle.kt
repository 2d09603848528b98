// Stand-in for the notebooks core's message bundle.
package com.intellij.notebooks.core

import com.intellij.DynamicBundle

object NotebooksCoreBundle : DynamicBundle("messages.NotebooksCoreBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
