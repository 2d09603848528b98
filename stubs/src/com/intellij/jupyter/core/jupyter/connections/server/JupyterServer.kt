// Stand-in for the Jupyter core plug-in's servers: the REST API of a server (kernel specs, sessions, contents) with its token,
// one server per connection parameters, and the connection events.
package com.intellij.jupyter.core.jupyter.connections.server

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.client.JupyterConnectionEvents
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientException
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

interface JupyterServerEx {
  suspend fun getOrCalculateServerPath(project: Project): Path?
}

class JupyterServerClient internal constructor(private val params: JupyterConnectionParameters) {
  private val http = HttpSession.Factory.create(params.uri, params.httpParams.useSystemProxy).also { session ->
    (params.httpParams.authParams as? JupyterTokenAuthParams)?.token?.let { session.headers["Authorization"] = "token $it" }
  }
  val fileContentsApi = JupyterFileContentsApi(this)

  /** The JSON answer of `METHOD api/...`, null for 404 and 204. */
  suspend fun request(method: HttpSession.Method, path: String, body: Any? = null): JsonNode? {
    val request = HttpSession.Request(method, params.uri.resolve(path), body?.let { jackson.writeValueAsString(it) })
    val (_, response) = http.executeAsync(request)
    val text = response.body.reader().readText()
    if (response.statusCode == 404 || response.statusCode == 204) return null
    if (response.statusCode !in 200..299) throw JupyterRestClientException(response.statusCode, "${request.method} $path: ${response.statusCode} $text", request, response, text)
    return jackson.readTree(text)
  }

  suspend fun connect(): JupyterConnectionStatus {
    val status = runCatching { request(HttpSession.Method.GET, "api/status") }.fold({ JupyterConnectionStatus.Success }, { JupyterConnectionStatus.Failed(it) })
    ApplicationManager.getApplication().messageBus.syncPublisher(JupyterConnectionEvents.TOPIC).connectionStatusChanged(params, status)
    return status
  }
}

class JupyterFileContentsApi internal constructor(private val client: JupyterServerClient) {
  suspend fun getFileNode(path: JupyterRemotePath, includeContent: Boolean): JsonNode? =
    client.request(HttpSession.Method.GET, "api/contents/${path.jupyterPath}?content=${if (includeContent) 1 else 0}")

  suspend fun upload(path: JupyterRemotePath, content: ByteArray): JsonNode? = client.request(HttpSession.Method.PUT, "api/contents/${path.jupyterPath}",
    mapOf("type" to "file", "format" to "base64", "content" to Base64.getEncoder().encodeToString(content)))
}

class JupyterServer internal constructor(val connectionParameters: JupyterConnectionParameters) : JupyterServerEx {
  val client = JupyterServerClient(connectionParameters)

  @Volatile
  var kernels: List<JupyterKernelSpec> = emptyList()
    private set

  @Volatile
  var defaultKernel: String? = null
    private set

  suspend fun refreshKernels(): List<JupyterKernelSpec> {
    val json = client.request(HttpSession.Method.GET, "api/kernelspecs") ?: return kernels
    defaultKernel = json["default"]?.asText()
    return json["kernelspecs"].map { kernelSpec(it["name"].asText(), it["spec"]) }.also { kernels = it }
  }

  fun kernelSpec(name: String, spec: JsonNode?): JupyterKernelSpec =
    JupyterKernelSpec(name, spec?.get("display_name")?.asText() ?: name, spec?.get("language")?.asText() ?: "", spec?.get("metadata") as? ObjectNode)

  override suspend fun getOrCalculateServerPath(project: Project): Path? = connectionParameters.localWorkspaceRootPath
}

@Service
class JupyterServers {
  private val servers = ConcurrentHashMap<JupyterConnectionParameters, JupyterServer>()

  fun getServer(params: JupyterConnectionParameters): JupyterServer = servers.computeIfAbsent(params) { JupyterServer(it) }

  companion object {
    @JvmStatic
    fun getInstance(): JupyterServers = ApplicationManager.getApplication().getService(JupyterServers::class.java)
  }
}

object JupyterServerUtils {
  /** The server of the notebook's session. */
  @JvmStatic
  fun getJupyterServer(project: Project, file: VirtualFile?): JupyterServer? = file?.let { JupyterRuntimeService.getInstance(project).getSession(it)?.jupyterServer }
}
