// Stand-in for IntelliJ Platform's project roots: the project SDK.
package com.intellij.openapi.roots

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.vfs.LocalFileSystem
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
  val contentRoots: Array<VirtualFile>
    get() = module.contentUrls.filter { it.startsWith("file://") }.mapNotNull { LocalFileSystem.getInstance().findFileByPath(it.removePrefix("file://")) }.toTypedArray()
  val sdk: Sdk? get() = module.sdk
  val modifiableModel: ModifiableRootModel get() = ModifiableRootModel(module)

  companion object {
    @JvmStatic
    fun getInstance(module: Module): ModuleRootManager = ModuleRootManager(module)
  }
}

class ContentEntry internal constructor(private val module: Module, val url: String) {
  internal val sourceUrls = mutableListOf<String>()

  /**
   * isTestSource is ignored, and commit does not pass source folders to the module, whereas the
   * platform records them as the module's source roots.
   */
  fun addSourceFolder(url: String, isTestSource: Boolean): ContentEntry = apply { sourceUrls += url }
}

/** Changes of a module's roots and SDK, made when committed. */
class ModifiableRootModel internal constructor(private val module: Module) {
  private val entries = mutableListOf<ContentEntry>()
  var sdk: Sdk? = module.ownSdk
  fun addContentEntry(url: String): ContentEntry = ContentEntry(module, url).also { entries += it }
  fun inheritSdk() { sdk = null }
  fun commit() {
    module.contentUrls += entries.map { it.url }
    module.ownSdk = sdk
  }
}

@Service(Service.Level.PROJECT)
class ProjectFileIndex(private val project: Project) {
  fun getModuleForFile(file: VirtualFile): Module? = ModuleUtil.findModuleForFile(file, project)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectFileIndex = project.getService(ProjectFileIndex::class.java)
  }
}
