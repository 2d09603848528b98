// Stand-in for IntelliJ Platform's plug-in loading: reads META-INF/plugin.xml (services, extensions, actions, listeners).
package com.intellij.ide.plugins

import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.PluginId
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Only id, name and version here; the platform's descriptor also carries vendor, dependencies,
 * class loader and more.
 */
class IdeaPluginDescriptor(val pluginId: PluginId, val name: String, val version: String?)

object PluginManagerCore {
  @JvmStatic
  fun getPlugin(id: PluginId?): IdeaPluginDescriptor? = PluginXml.descriptors.find { it.pluginId == id }
}

/** An element of plugin.xml: its tag, attributes and child elements. */
class PluginXmlElement(val tag: String, val attributes: Map<String, String>, val children: List<PluginXmlElement>) {
  operator fun get(name: String): String? = attributes[name]
}

object PluginXml {
  private val roots: List<PluginXmlElement> by lazy {
    PluginXml::class.java.classLoader.getResources("META-INF/plugin.xml").toList().map { url ->
      url.openStream().use { read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement) }
    }
  }

  val descriptors: List<IdeaPluginDescriptor> by lazy {
    roots.map { root ->
      val text = { tag: String -> root.children.find { it.tag == tag }?.attributes?.get("#text") }
      IdeaPluginDescriptor(PluginId.getId(text("id") ?: ""), text("name") ?: "", text("version"))
    }
  }

  private fun read(element: Element): PluginXmlElement {
    val attributes = LinkedHashMap<String, String>()
    for (i in 0 until element.attributes.length) {
      val attribute = element.attributes.item(i)
      attributes[attribute.nodeName] = attribute.nodeValue
    }
    val children = mutableListOf<PluginXmlElement>()
    for (i in 0 until element.childNodes.length) {
      (element.childNodes.item(i) as? Element)?.let { children += read(it) }
    }
    if (children.isEmpty()) attributes["#text"] = element.textContent.trim()
    return PluginXmlElement(element.tagName, attributes, children)
  }

  private fun sections(tag: String) = roots.flatMap { root -> root.children.filter { it.tag == tag } }

  /** Extensions by their qualified extension point name. */
  fun extensions(qualifiedName: String): List<PluginXmlElement> = sections("extensions").flatMap { section ->
    val ns = section["defaultExtensionNs"]
    section.children.filter { (if (ns != null) "$ns.${it.tag}" else it.tag) == qualifiedName }
  }

  fun serviceImplementation(level: Service.Level, serviceClass: Class<*>): String? {
    val tag = if (level == Service.Level.APP) "applicationService" else "projectService"
    return extensions("com.intellij.$tag").find { (it["serviceInterface"] ?: it["serviceImplementation"]) == serviceClass.name }?.get("serviceImplementation")
  }

  fun listeners(level: Service.Level, topic: String): List<String> {
    val tag = if (level == Service.Level.APP) "applicationListeners" else "projectListeners"
    return sections(tag).flatMap { it.children }.filter { it["topic"] == topic }.mapNotNull { it["class"] }
  }

  /** Actions and groups with an id, wherever they stand in the actions section. */
  val actions: Map<String, PluginXmlElement> by lazy {
    fun collect(elements: List<PluginXmlElement>): List<PluginXmlElement> = elements.flatMap { listOf(it) + collect(it.children) }
    collect(sections("actions")).filter { (it.tag == "action" || it.tag == "group") && it["id"] != null }.associateBy { it["id"]!! }
  }
}
