// Stand-in for the Jupyter core plug-in's message bundles.
package com.intellij.jupyter.core.jupyter

import com.intellij.DynamicBundle

object JupyterBundle : DynamicBundle("messages.JupyterBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}

object JupyterRemoteBundle : DynamicBundle("messages.JupyterRemoteBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
