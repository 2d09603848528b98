// Stand-in for IntelliJ Platform's keymap texts.
package com.intellij.openapi.keymap

object KeymapUtil {
  @JvmStatic
  fun getShortcutText(shortcut: String): String = shortcut
}
