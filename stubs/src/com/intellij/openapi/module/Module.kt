// Stand-in for IntelliJ Platform's modules: a project's modules, each with content roots and an SDK.
package com.intellij.openapi.module

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class Module internal constructor(val project: Project, val name: String) : UserDataHolderBase(), Disposable {
  /** The URLs of the content entries: file://PATH for local folders. */
  internal val contentUrls = CopyOnWriteArrayList<String>()
  internal var ownSdk: Sdk? = null

  /** The module's SDK, or the project's when the module inherits it. */
  val sdk: Sdk? get() = ownSdk ?: ProjectRootManager.getInstance(project).projectSdk

  @Volatile
  var isDisposed: Boolean = false
    private set

  override fun dispose() {
    isDisposed = true
  }

  override fun toString() = "Module '$name'"
}

@Service(Service.Level.PROJECT)
class ModuleManager(private val project: Project) {
  private val moduleList = CopyOnWriteArrayList<Module>()

  val modules: Array<Module> get() = moduleList.toTypedArray()

  fun findModuleByName(name: String): Module? = moduleList.find { it.name == name }

  internal fun newModule(name: String, contentRoot: VirtualFile?): Module =
    Module(project, name).also { module ->
      contentRoot?.let { module.contentUrls += it.url }
      moduleList += module
      Disposer.register(project, module)
    }

  /**
   * moduleTypeId is ignored here, unlike the platform, which gives the new module that type.
   */
  fun newNonPersistentModule(name: String, moduleTypeId: String): Module = newModule(name, null).also { println("[module] added $name") }

  fun disposeModule(module: Module) {
    if (module in moduleList) println("[module] removed ${module.name}")
    moduleList -= module
    Disposer.dispose(module)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ModuleManager = project.getService(ModuleManager::class.java)
  }
}

class ModuleType(val id: String)

class ModuleTypeManager private constructor() {
  val defaultModuleType = ModuleType("PYTHON_MODULE")

  companion object {
    private val instance = ModuleTypeManager()

    @JvmStatic
    fun getInstance(): ModuleTypeManager = instance
  }
}

object ModuleUtil {
  @JvmStatic
  fun findModuleForFile(file: VirtualFile, project: Project): Module? =
    ModuleManager.getInstance(project).modules.find { module -> module.contentUrls.any { file.url == it || file.url.startsWith(it.trimEnd('/') + "/") } }
}
