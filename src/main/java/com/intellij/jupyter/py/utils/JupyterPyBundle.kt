/*
 * Localized messages of the plugin, read from the messages.JupyterPyBundle resource and formatted
 * with the given parameters.
 */
package com.intellij.jupyter.py.utils

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.JupyterPyBundle"

object JupyterPyBundle : DynamicBundle(BUNDLE) {
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
