// Stand-in for IntelliJ Platform's project generators: shown by name and logo, fill a new project's folder.
package com.intellij.platform

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

interface DirectoryProjectGenerator<T> {
  fun getName(): String
  fun getLogo(): Icon?
  fun generateProject(project: Project, baseDir: VirtualFile, settings: T, module: Module)
}
