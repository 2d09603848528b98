// Stand-in for IntelliJ Platform's project roots: the project SDK.
package com.intellij.openapi.roots

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.VirtualFile

@Service(Service.Level.PROJECT)
class ProjectRootManager {
  @Volatile
  var projectSdk: Sdk? = null

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectRootManager = project.getService(ProjectRootManager::class.java)
  }
}

class ModuleRootManager private constructor(private val module: Module) {
  val contentRoots: Array<VirtualFile> get() = module.contentRoots.toTypedArray()
  val sdk: Sdk? get() = module.sdk

  companion object {
    @JvmStatic
    fun getInstance(module: Module): ModuleRootManager = ModuleRootManager(module)
  }
}
