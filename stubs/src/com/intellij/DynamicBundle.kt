// Stand-in for IntelliJ Platform's message bundles: a properties resource, messages formatted with MessageFormat.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

abstract class DynamicBundle(private val pathToBundle: String) {
  /**
   * Always Locale.ROOT, unlike the platform, which follows the chosen language.
   */
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, javaClass.classLoader) }

  fun getMessage(key: String, vararg params: Any?): String =
    if (!bundle.containsKey(key)) "!$key!" else if (params.isEmpty()) bundle.getString(key) else MessageFormat.format(bundle.getString(key), *params)
}
