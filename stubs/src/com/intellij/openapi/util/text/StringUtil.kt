// Stand-in for IntelliJ Platform's string utilities.
package com.intellij.openapi.util.text

object StringUtil {
  @JvmStatic
  fun first(text: String?, maxLength: Int, appendEllipsis: Boolean): String =
    if (text == null) "" else if (text.length <= maxLength) text else text.take(maxLength) + if (appendEllipsis) "..." else ""
}
