// Stand-in for IntelliJ Platform's Version: major.minor.bugfix, parsed from the leading numbers of a string.
package com.intellij.openapi.util

data class Version(val major: Int, val minor: Int, val bugfix: Int) {
  fun isOrGreaterThan(major: Int): Boolean = this.major >= major

  fun lessThan(major: Int): Boolean = this.major < major

  fun toCompactString(): String = if (bugfix == 0) "$major.$minor" else "$major.$minor.$bugfix"

  companion object {
    @JvmStatic
    fun parseVersion(version: String): Version? {
      val numbers = Regex("""^(\d+)(?:\.(\d+))?(?:\.(\d+))?""").find(version.trim())?.groupValues ?: return null
      return Version(numbers[1].toInt(), numbers[2].toIntOrNull() ?: 0, numbers[3].toIntOrNull() ?: 0)
    }
  }
}
