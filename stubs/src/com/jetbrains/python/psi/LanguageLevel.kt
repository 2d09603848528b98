// Stand-in for the Python plug-in's language levels: Python versions in order.
package com.jetbrains.python.psi

enum class LanguageLevel(private val major: Int, private val minor: Int) {
  PYTHON27(2, 7), PYTHON38(3, 8), PYTHON39(3, 9), PYTHON310(3, 10), PYTHON311(3, 11), PYTHON312(3, 12), PYTHON313(3, 13);

  fun isAtLeast(level: LanguageLevel): Boolean = this >= level

  fun toPythonVersion(): String = "$major.$minor"

  companion object {
    /** The level of "3.11" or "Python 3.11.2"; the newest known one for a newer version. */
    @JvmStatic
    fun fromPythonVersion(version: String): LanguageLevel? {
      val (major, minor) = Regex("""(\d+)\.(\d+)""").find(version)?.destructured ?: return null
      // The plug-in also has PYTHON37 and older 3.x levels; here "3.7" gives PYTHON27.
      return entries.lastOrNull { it.major < major.toInt() || it.major == major.toInt() && it.minor <= minor.toInt() }
    }
  }
}
