// Stand-in for the Python plug-in's runtime service and helpers: the stand-in has no Python console of its own; helpers are stubs/helpers.
package com.jetbrains.python

import com.intellij.psi.PsiElement
import java.io.File

open class PythonRuntimeService {
  /**
   * Always false here; the plug-in checks whether the element's file is a console.
   */
  open fun isInPydevConsole(element: PsiElement): Boolean = false

  companion object {
    private val instance = PythonRuntimeService()

    @JvmStatic
    fun getInstance(): PythonRuntimeService = instance
  }
}

object PythonHelpersLocator {
  /** The helper [name] in the folder of -Dpython.helpers (default stubs/helpers). */
  @JvmStatic
  fun findPathStringInHelpers(name: String): String = File(System.getProperty("python.helpers", "stubs/helpers"), name).absolutePath
}
