// Stand-in for IntelliJ Platform's registry: flags are system properties.
package com.intellij.openapi.util.registry

object Registry {
  /**
   * Unknown keys give false here; the platform throws.
   */
  @JvmStatic
  fun `is`(key: String): Boolean = System.getProperty(key) == "true"
}
