// Stand-in for IntelliJ Platform's parameter lists: a command line string split at spaces outside quotes.
package com.intellij.util.execution

object ParametersListUtil {
  @JvmStatic
  fun parse(parameters: String): List<String> =
    Regex(""""([^"]*)"|'([^']*)'|(\S+)""").findAll(parameters).map { m -> m.groupValues.drop(1).firstOrNull { it.isNotEmpty() } ?: "" }.toList()
}
