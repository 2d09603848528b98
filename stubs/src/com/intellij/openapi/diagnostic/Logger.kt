// Stand-in for IntelliJ Platform's Logger: messages to stderr; debug when -Didea.log.debug=true.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
  /**
   * Debug is on for every category at once when idea.log.debug is true, whereas the platform sets
   * debug per category.
   */
  val isDebugEnabled: Boolean get() = System.getProperty("idea.log.debug") == "true"

  fun debug(message: String) {
    if (isDebugEnabled) log("DEBUG", message, null)
  }

  fun info(message: String) = log("INFO", message, null)

  @JvmOverloads
  fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)

  @JvmOverloads
  fun error(message: String, t: Throwable? = null) = log("ERROR", message, t)

  fun error(t: Throwable) = log("ERROR", t.message ?: t.toString(), t)

  private fun log(level: String, message: String, t: Throwable?) {
    System.err.println("$level - ${category.substringAfterLast('.')} - $message")
    if (t != null && (level == "ERROR" || isDebugEnabled)) t.printStackTrace()
  }

  companion object {
    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = Logger(cls.name)

    @JvmStatic
    fun getInstance(category: String): Logger = Logger(category)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}
