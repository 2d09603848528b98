// Stand-in for IntelliJ Platform's string utilities.
package com.intellij.openapi.util.text

object StringUtil {
  /** The text with backslashes and quotes escaped, for a string literal. */
  @JvmStatic
  fun escapeCharCharacters(text: String): String = text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")

  @JvmStatic
  fun splitByLinesKeepSeparators(text: String): Array<String> = Regex("(?<=\n)").split(text).filter { it.isNotEmpty() }.toTypedArray()

  @JvmStatic
  fun first(text: String?, maxLength: Int, appendEllipsis: Boolean): String =
    if (text == null) "" else if (text.length <= maxLength) text else text.take(maxLength) + if (appendEllipsis) "..." else ""
}
