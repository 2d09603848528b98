// Stand-in for IntelliJ Platform's file utilities.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
  @JvmStatic
  fun createTempFile(prefix: String, suffix: String, deleteOnExit: Boolean): File = File.createTempFile(prefix, suffix).also { if (deleteOnExit) it.deleteOnExit() }

  @JvmStatic
  fun toSystemIndependentName(path: String): String = path.replace('\\', '/')

  @JvmStatic
  fun join(vararg parts: String): String = parts.joinToString(File.separator)

  /** The path with / separators and no repeated ones. */
  @JvmStatic
  fun normalize(path: String): String = toSystemIndependentName(path).replace(Regex("/+"), "/")
}
