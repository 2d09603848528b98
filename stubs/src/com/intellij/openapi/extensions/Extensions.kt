// Stand-in for IntelliJ Platform's extension points: the extensions that plugin.xml registers under a qualified name.
package com.intellij.openapi.extensions

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.application.ApplicationManager

data class PluginId(val idString: String) {
  companion object {
    @JvmStatic
    fun getId(idString: String): PluginId = PluginId(idString)
  }
}

class ExtensionPointName<T : Any>(val name: String) {
  /**
   * Read once on first use and then kept, whereas the platform's list changes as plugins load or
   * unload.
   */
  private val extensions: List<T> by lazy {
    @Suppress("UNCHECKED_CAST")
    PluginXml.extensions(name).map { element ->
      val className = element["implementation"] ?: element["implementationClass"] ?: element["instance"] ?: element["serviceImplementation"]
      ApplicationManager.getApplication().instantiate(Class.forName(className)) as T
    }
  }

  val extensionList: List<T> get() = extensions

  companion object {
    @JvmStatic
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}
