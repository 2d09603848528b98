/*
 * Finds Jupyter servers running on this machine by running each supported Python SDK's detected
 * start app with the argument "list" and parsing its stdout. discover groups the SDKs by execution
 * type and uses the first SDK in each group that yields a non-null result. Failures are logged and
 * skipped. Each output line in the form "url :: path" becomes a DiscoveredServer: the token is
 * taken from the URL's query, and the query is then dropped. getDiscovered reruns discovery on
 * every call and matches servers by host and port.
 */
package com.intellij.jupyter.py.connections.server.discover

import com.intellij.execution.process.ProcessOutput
import com.intellij.jupyter.py.connections.execution.JupyterPythonRemoteSdkFilter
import com.intellij.jupyter.py.connections.managed.JupyterPackageUtils
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.sdk.PythonExecuteUtils
import com.jetbrains.python.statistics.getExecutionType
import java.net.URI
import java.net.URISyntaxException
import java.nio.file.Path
import org.apache.http.NameValuePair
import org.apache.http.client.utils.URIBuilder
import org.apache.http.client.utils.URLEncodedUtils

@Service(Service.Level.PROJECT)
class JupyterLocalServerDiscoverer(val project: Project) : Disposable.Default {
  companion object {
    fun getInstance(project: Project): JupyterLocalServerDiscoverer = project.service()
  }

  suspend fun getDiscovered(uri: URI): DiscoveredServer? {
    return discover().find { (it.uri.host == uri.host || isLocal(it.uri) && isLocal(uri)) && it.uri.port == uri.port }
  }

  suspend fun discover(): List<DiscoveredServer> {
    val allSdks = JupyterPythonRemoteSdkFilter.listSupportedSdks(project)

    // Per execution type, only the first SDK that yields a server list is used
    return allSdks
      .groupBy { it.getExecutionType() }
      .values
      .mapNotNull { sdkGroup ->
        sdkGroup.firstNotNullOfOrNull { sdk ->
          discoverForSdkOrNull(sdk)
        }
      }
      .flatten()
  }

  private suspend fun discoverForSdkOrNull(sdk: Sdk): List<DiscoveredServer>? {
    // Any exception thrown for one SDK becomes null, so firstNotNullOfOrNull in discover moves on
    // to the next SDK in the same group.
    return runCatching {
      discoverForSdk(sdk)
    }.getOrElse {
      Logger.getInstance(JupyterLocalServerDiscoverer::class.java).warn("Failed to discover Jupyter server using SDK $sdk", it)
      null
    }
  }

  private suspend fun discoverForSdk(sdk: Sdk): List<DiscoveredServer>? {
    // When no start app is detected, the result is null rather than an empty list, so the next SDK
    // is tried. An empty list would end the search for that group.
    val startApp = JupyterPackageUtils.detectStartApp(project, sdk) ?: return null
    val processOutput = PythonExecuteUtils.executePyModuleScript(project, sdk, startApp, listOf("list"))

    return getConnections(processOutput)
  }

  private fun getConnections(processOutput: ProcessOutput): List<DiscoveredServer> {
    return processOutput.stdoutLines.mapNotNull(::parseServerInfo)
  }

  private fun parseServerInfo(line: String): DiscoveredServer? {
    val (rawUrl, serverPathStr) = line.split(" :: ").takeIf { it.size == 2 } ?: return null
    val uri = try {
      URI(rawUrl)
    }
    catch (ume: URISyntaxException) {
      return null
    }
    if (uri.scheme != "http" && uri.scheme != "https") return null
    val token = URLEncodedUtils.parse(uri.query, Charsets.UTF_8).find { it.name == "token" }?.value
    val serverPath = Path.of(serverPathStr)
    return DiscoveredServer(URIBuilder(uri).setPath(uri.path.trimEnd('/')).setCustomQuery(null).build(), serverPath, token)
  }

  private fun isLocal(uri: URI): Boolean {
    return uri.host == "127.0.0.1" || uri.host == "localhost"
  }
}
