package com.intellij.jupyter.py.jupyterConsole

import com.intellij.openapi.editor.colors.EditorColorsScheme
import java.awt.Color

/**
 * The scheme of a console's input: the history's scheme, a shade darker.
 */
class JupyterConsoleColorScheme(private val scheme: EditorColorsScheme) : EditorColorsScheme(scheme.name) {
  /**
   * A darker background sets the input apart from the history; the foreground stays the same.
   */
  override fun getDefaultBackground(): Color = scheme.getDefaultBackground().darker()

  override fun getDefaultForeground(): Color = scheme.getDefaultForeground()
}
