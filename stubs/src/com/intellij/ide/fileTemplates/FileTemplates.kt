// Stand-in for IntelliJ Platform's file templates: internal templates from fileTemplates/internal/<name>.<extension>.ft, ${VAR} filled from properties.
package com.intellij.ide.fileTemplates

import com.intellij.openapi.components.Service
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project

/**
 * Fills only ${NAME}, with no Velocity directives, unlike the platform.
 */
class FileTemplate(val name: String, val extension: String, val text: String) {
  /** The template's text with each ${NAME} replaced by its property. */
  fun getText(properties: Map<String, Any?>): String =
    Regex("""\$\{(\w+)}""").replace(text) { properties[it.groupValues[1]]?.toString() ?: it.value }
}

@Service(Service.Level.PROJECT)
class FileTemplateManager {
  fun getInternalTemplate(templateName: String): FileTemplate {
    for (type in FileTypeManager.getInstance().registeredFileTypes) {
      val resource = javaClass.classLoader.getResource("fileTemplates/internal/$templateName.${type.defaultExtension}.ft") ?: continue
      return FileTemplate(templateName, type.defaultExtension, resource.readText())
    }
    error("No internal template $templateName")
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileTemplateManager = project.getService(FileTemplateManager::class.java)
  }
}
