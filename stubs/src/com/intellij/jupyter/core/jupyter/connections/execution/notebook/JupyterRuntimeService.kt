// Stand-in for the Jupyter core plug-in's runtimes of notebooks: a session on the server of the notebook's config (the managed one
// through the plug-in's runner, a configured one by its URL), at the path that the registered provider gives.
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.core.ManagedJupyterServerRunner
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.connections.notebook.path.NotebookPathProvider
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap

sealed class JupyterNotebookRuntimeSettings {
  abstract val connectionSettings: JupyterServerConfig
}

interface JupyterNotebookRuntimeSettingsWithSession {
  val session: JupyterNotebookSession
}

class JupyterNotebookOfflineSettings(override val connectionSettings: JupyterServerConfig) : JupyterNotebookRuntimeSettings()

class JupyterNotebookSessionSettings(override val connectionSettings: JupyterServerConfig, override val session: JupyterNotebookSession) :
  JupyterNotebookRuntimeSettings(), JupyterNotebookRuntimeSettingsWithSession

class ManagedJupyterServerNotebookSessionSettings(
  override val connectionSettings: JupyterServerConfig, override val session: JupyterNotebookSession, val jupyterServerExecution: JupyterServerExecution,
) : JupyterNotebookRuntimeSettings(), JupyterNotebookRuntimeSettingsWithSession

@Service(Service.Level.PROJECT)
class JupyterRuntimeService(private val project: Project) {
  private val runtimes = ConcurrentHashMap<VirtualFile, JupyterNotebookRuntimeSettings>()
  private val mutex = Mutex()

  fun getRuntime(file: VirtualFile): JupyterNotebookRuntimeSettings? = runtimes[file]

  fun getSession(file: VirtualFile): JupyterNotebookSession? = (runtimes[file] as? JupyterNotebookRuntimeSettingsWithSession)?.session

  fun getNotebookSession(file: BackedNotebookVirtualFile): JupyterNotebookSession? = getSession(file.file)

  fun getKernel(file: BackedNotebookVirtualFile): JupyterKernelSpec? = getSession(file.file)?.kernelSpec

  fun getAvailableKernels(file: BackedNotebookVirtualFile): List<JupyterKernelSpec> = getSession(file.file)?.jupyterServer?.kernels.orEmpty()

  suspend fun getOrCreateSession(file: BackedNotebookVirtualFile): JupyterNotebookSession? = mutex.withLock {
    getSession(file.file)?.let { return it }
    val config = JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(file.file, project)
    val kernelName = file.notebookOrNull?.kernelSpec?.name
    val execution = (config as? JupyterManagedServerConfig)?.let { ManagedJupyterServerRunner.EP.extensionList.first().startServer(project, file.file, kernelName, it) }
    val params = execution?.connectionDeferred?.await() ?: (config as JupyterConfiguredServerConfig).toConnectionParameters()
    val server = JupyterServers.getInstance().getServer(params)
    server.refreshKernels()
    val path = NotebookPathProvider.EP.extensionList.firstNotNullOfOrNull { it.getNotebookPath(project, file.file, server) } ?: file.file.name
    val name = kernelName?.takeIf { k -> server.kernels.any { it.name == k } } ?: server.defaultKernel
    val json = server.client.request(HttpSession.Method.POST, "api/sessions", mapOf("path" to path, "name" to file.file.name, "type" to "notebook", "kernel" to mapOf("name" to name)))!!
    val session = session(file, server, json)
    runtimes[file.file] = if (execution != null) ManagedJupyterServerNotebookSessionSettings(config, session, execution) else JupyterNotebookSessionSettings(config, session)
    project.messageBus.syncPublisher(Listener.TOPIC).sessionCreated(session)
    session
  }

  private fun session(file: BackedNotebookVirtualFile, server: JupyterServer, json: com.fasterxml.jackson.databind.JsonNode): JupyterNotebookSession {
    val kernelName = json["kernel"]["name"].asText()
    println("[session] ${file.file.name} at ${json["path"].asText()} on ${server.connectionParameters.uri}, kernel $kernelName")
    return JupyterNotebookSession(project, file, server, json["id"].asText(), json["kernel"]["id"].asText(), server.kernels.find { it.name == kernelName } ?: server.kernelSpec(kernelName, null))
  }

  /** Changes the kernel of the notebook's session. */
  suspend fun switchKernel(file: BackedNotebookVirtualFile, kernel: JupyterKernelSpec) {
    val old = getSession(file.file) ?: return
    val json = old.jupyterServer.client.request(HttpSession.Method.PATCH, "api/sessions/${old.sessionId}", mapOf("kernel" to mapOf("name" to kernel.name)))!!
    val runtime = runtimes[file.file]
    val session = session(file, old.jupyterServer, json)
    runtimes[file.file] = if (runtime is ManagedJupyterServerNotebookSessionSettings) ManagedJupyterServerNotebookSessionSettings(runtime.connectionSettings, session, runtime.jupyterServerExecution)
                          else JupyterNotebookSessionSettings(runtime!!.connectionSettings, session)
    project.messageBus.syncPublisher(Listener.TOPIC).sessionDeleted(old)
    project.messageBus.syncPublisher(Listener.TOPIC).sessionCreated(session)
  }

  /** Ends the notebook's session; the next run creates one on the server of its config. */
  suspend fun clearRuntime(file: VirtualFile) {
    val session = (runtimes.remove(file) as? JupyterNotebookRuntimeSettingsWithSession)?.session ?: return
    runCatching { session.jupyterServer.client.request(HttpSession.Method.DELETE, "api/sessions/${session.sessionId}") }
    project.messageBus.syncPublisher(Listener.TOPIC).sessionDeleted(session)
  }

  interface Listener {
    fun sessionCreated(session: JupyterNotebookSession)
    fun sessionDeleted(session: JupyterNotebookSession)

    companion object {
      @JvmField
      val TOPIC: Topic<Listener> = Topic("Jupyter sessions", Listener::class.java)
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterRuntimeService = project.getService(JupyterRuntimeService::class.java)
  }
}
