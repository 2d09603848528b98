// Stand-in for IntelliJ Platform's path utilities.
package com.intellij.openapi.util.io

import java.nio.file.Path

object NioPathUtil {
  @JvmStatic
  fun toCanonicalPath(path: Path): String? = path.normalize().toString().replace('\\', '/')
}
