// Stand-in for IntelliJ Platform's color schemes: a named scheme of colors by key.
package com.intellij.openapi.editor.colors

import java.awt.Color

open class EditorColorsScheme(val name: String) {
  /**
   * Always white here; a platform scheme takes it from its colors.
   */
  open fun getDefaultBackground(): Color = Color.WHITE
  open fun getDefaultForeground(): Color = Color.BLACK
}
