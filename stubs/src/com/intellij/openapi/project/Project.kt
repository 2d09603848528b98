// Stand-in for IntelliJ Platform's projects: a project folder with its services and bus, opened with its startup activities.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import java.nio.file.Path

class Project internal constructor(val basePath: String, val name: String) :
  ComponentManagerImpl(Service.Level.PROJECT, ApplicationManager.getApplication().coroutineScope.coroutineContext[Job]) {
  override fun toString() = "Project '$name'"
}

interface DumbAware

object ProjectUtil {
  @JvmStatic
  fun getRootManager(module: com.intellij.openapi.module.Module): com.intellij.openapi.roots.ModuleRootManager = com.intellij.openapi.roots.ModuleRootManager.getInstance(module)

  @JvmStatic
  fun getModules(project: Project): Array<com.intellij.openapi.module.Module> = ModuleManager.getInstance(project).modules
}

class ProjectManager private constructor() {
  val openProjects: Array<Project> get() = ApplicationManager.getApplication().openProjects.toTypedArray()

  /** Opens [dir] as a project of one module, its content the folder, with [sdk] as the project's SDK, and runs the startup activities. */
  fun openProject(dir: Path, sdk: Sdk?): Project {
    val root = LocalFileSystem.getInstance().findFileByNioFile(dir) ?: error("No folder $dir")
    val project = Project(root.path, root.name)
    ApplicationManager.getApplication().openProjects += project
    ProjectRootManager.getInstance(project).projectSdk = sdk
    ModuleManager.getInstance(project).newModule(root.name, root)
    // Startup activities run one after another and openProject waits for them all, whereas the
    // platform starts them after the project opens and does not wait.
    runBlocking {
      ExtensionPointName.create<ProjectActivity>("com.intellij.postStartupActivity").extensionList.forEach { it.execute(project) }
    }
    return project
  }

  fun closeProject(project: Project) {
    com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().saveAllDocuments()
    ApplicationManager.getApplication().openProjects -= project
    Disposer.dispose(project)
  }

  companion object {
    private val instance = ProjectManager()

    @JvmStatic
    fun getInstance(): ProjectManager = instance
  }
}
