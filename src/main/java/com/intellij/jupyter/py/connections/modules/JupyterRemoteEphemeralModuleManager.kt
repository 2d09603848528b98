/*
 * Gives each remote Jupyter server authority one non-persistent project module whose content and
 * source root is the remote file's URL, so that files from that server belong to a module. Callers
 * go through ensureModuleInitialized. It records the authority in a synchronized map under a
 * coroutine mutex. The first time an authority is seen, it builds the module in a write action on
 * the EDT. Each created module sits in its authority's list and removes itself from that list when
 * disposed. A settings listener on the application message bus disposes an authority's modules
 * when a server config moves to a different authority.
 */
package com.intellij.jupyter.py.connections.modules

import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.listeners.JupyterRemoteServersSettingsListener
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.ModifiableRootModel
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.Disposer
import com.jetbrains.python.sdk.pythonSdk
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Service(Service.Level.PROJECT)
class JupyterRemoteEphemeralModuleManager(val project: Project) : Disposable {
  /**
   * Serializes the check-and-create step so that two coroutines cannot both build a module for the
   * same authority.
   */
  private val mutex = Mutex()
  /**
   * Maps an authority to the modules created for it. An authority stays present once creation has
   * started, even if its list remains empty because a module with that name already existed.
   */
  private val registeredModulesByAuthority = Collections.synchronizedMap(HashMap<String, MutableList<Module>>())

  companion object {
    @JvmStatic
    fun getInstance(project: Project) = project.service<JupyterRemoteEphemeralModuleManager>()

    // For an authority of localhost:8888 this yields jupyter-remote-localhost:8888, the name used
    // to find an existing module.
    private fun moduleName(authority: String) = "jupyter-remote-$authority"
  }

  override fun dispose() {
  }

  /**
   * Creates a non-persistent module for the remote server of [file], once per authority
   */
  suspend fun ensureModuleInitialized(file: JupyterRemoteVirtualFile) {
    // Under unit tests nothing is registered or created at all.
    if (ApplicationManager.getApplication().isUnitTestMode) {
      return
    }

    withContext(Dispatchers.Default) {
      val newList = ArrayList<Module>(0)
      val authority = file.remotePath.authority

      mutex.withLock {
        // putIfAbsent returns null only for the first caller per authority. Later callers skip
        // creation because the key stays in the map, even if an earlier creation threw.
        if (registeredModulesByAuthority.putIfAbsent(authority, newList) == null) {
          ensureModuleInitialized(project, file, newList)
          // Checks in a read action that the file now resolves to a module, and only logs a
          // warning if it does not. The result is otherwise unused.
          readAction {
            ProjectFileIndex.getInstance(project).getModuleForFile(file)
              ?: logger<JupyterRemoteEphemeralModuleManager>().warn(
                "Module for the $file wasn't initialized correctly in the project $project. " +
                "Absence of this message is required for the code insight."
              )
          }
        }
      }
    }
  }

  /**
   * Creates the module for the authority of [remoteFile] unless a module with that name already exists,
   * and keeps it in [moduleList] until the module is disposed
   */
  private suspend fun ensureModuleInitialized(project: Project, remoteFile: JupyterRemoteVirtualFile, moduleList: MutableList<Module>) {
    val authority = remoteFile.remotePath.authority
    val moduleName = moduleName(authority)

    // An existing module with this name is left alone and never added to moduleList, so the
    // settings listener will not dispose it.
    if (ModuleManager.getInstance(project).findModuleByName(moduleName) != null) {
      return
    }

    val module = createModule(project, moduleName, remoteFile)
    // Removing the module on disposal keeps the list in step however the module gets disposed,
    // whether by the listener or by the module manager.
    Disposer.register(module, Disposable { moduleList.remove(module) })
    moduleList += module
  }

  private suspend fun createModule(project: Project, moduleName: String, remoteFile: JupyterRemoteVirtualFile): Module {
    // Creating the module and changing its roots need write access on the EDT. This suspends until
    // the module is built.
    return edtWriteAction {
      val moduleManager = ModuleManager.getInstance(project)
      val module =
        moduleManager.newNonPersistentModule(moduleName, ModuleTypeManager.getInstance().defaultModuleType.id)

      // initializeNewModule commits this modifiable model itself.
      ProjectUtil.getRootManager(module).modifiableModel.apply {
        initializeNewModule(this, remoteFile)
      }

      module
    }
  }

  private fun initializeNewModule(moduleModifiableModel: ModifiableRootModel, virtualFile: JupyterRemoteVirtualFile) {

    // The same URL, the scheme plus the file's path, serves as both the content root and a
    // non-test source folder.
    val remoteUrl = "jupyter-remote://" + virtualFile.path

    // register the remote file as a content and source root of the module
    moduleModifiableModel
      .addContentEntry(remoteUrl)
      .addSourceFolder(remoteUrl, false)

    // inherit the project SDK if there is one, otherwise use the Python SDK of the first module that has one
    val projectSdk = project.pythonSdk
    if (projectSdk == null) {
      val moduleSdk = ProjectUtil.getModules(project).firstNotNullOfOrNull {
        it.pythonSdk
      }
      if (moduleSdk != null) {
        moduleModifiableModel.sdk = moduleSdk
      }
      else {
        moduleModifiableModel.inheritSdk()
      }
    }
    else {
      moduleModifiableModel.inheritSdk()
    }

    moduleModifiableModel.commit()
  }

  private fun disposeRegisteredModules() {
    registeredModulesByAuthority.values.flatten().toList().forEach { module ->
      val moduleManager = ModuleManager.getInstance(module.project)
      moduleManager.disposeModule(module)
    }
    registeredModulesByAuthority.clear()
  }

  private val knownRemoteServerListener = object : JupyterRemoteServersSettingsListener {
    override fun remoteChanged(old: JupyterConfiguredServerConfig?, config: JupyterConfiguredServerConfig?) {
      val newAuthority = config?.authority
      val oldAuthority = old?.authority

      // Equal authorities, including both being null, leave nothing to dispose.
      if (newAuthority == oldAuthority) return

      // Removing the entry first lets a later ensureModuleInitialized call register this authority
      // again. A null old authority or an unknown one finds nothing and returns.
      val removedModules = registeredModulesByAuthority.remove(oldAuthority) ?: return
      removedModules.forEach { module ->
        launchEdt {
          val project = module.project.takeIf { !it.isDisposed } ?: return@launchEdt
          val moduleManager = ModuleManager.getInstance(project)
          moduleManager.disposeModule(module)
        }
      }
    }
  }

  init {
    // The connection takes this service as its parent, so the subscription ends when the service
    // is disposed.
    ApplicationManager.getApplication().messageBus.connect(this)
      .subscribe(JupyterConnectionSettingsManager.JUPYTER_CONFIGS_TOPIC, knownRemoteServerListener)
  }
}
