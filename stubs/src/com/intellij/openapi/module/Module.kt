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
  internal val contentRoots = CopyOnWriteArrayList<VirtualFile>()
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
      contentRoot?.let { module.contentRoots += it }
      moduleList += module
      Disposer.register(project, module)
    }

  fun disposeModule(module: Module) {
    moduleList -= module
    Disposer.dispose(module)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ModuleManager = project.getService(ModuleManager::class.java)
  }
}

object ModuleUtil {
  @JvmStatic
  fun findModuleForFile(file: VirtualFile, project: Project): Module? =
    ModuleManager.getInstance(project).modules.find { module -> module.contentRoots.any { file.path.startsWith(it.path) } }
}
