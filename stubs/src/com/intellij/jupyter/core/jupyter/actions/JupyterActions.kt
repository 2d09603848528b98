// Stand-in for the Jupyter core plug-in's file creation from a template with properties.
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.openapi.diagnostic.Logger
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

/** Creates `name.extension` in [dir] from [template] filled with [properties]; null, with the reason logged, when it cannot. */
fun createFileFromTemplateWithProperties(
  name: String, template: FileTemplate, dir: PsiDirectory, defaultTemplateProperty: String?, properties: Map<String, String>, log: Logger,
): PsiFile? {
  val fileName = if (name.endsWith(".${template.extension}")) name else "$name.${template.extension}"
  if (dir.virtualFile.findChild(fileName) != null) {
    log.warn("Cannot create $fileName: it already exists in ${dir.virtualFile.path}")
    return null
  }
  val file = dir.virtualFile.createChildData(dir, fileName)
  file.setBinaryContent(template.getText(properties + ("NAME" to name.removeSuffix(".${template.extension}"))).toByteArray())
  return PsiManager.getInstance(dir.project).findFile(file)
}
