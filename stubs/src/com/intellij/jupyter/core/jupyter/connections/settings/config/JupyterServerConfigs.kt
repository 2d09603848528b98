// Stand-in for the Jupyter core plug-in's server configs: the managed server that the IDE starts, and servers configured by URL.
package com.intellij.jupyter.core.jupyter.connections.settings.config

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.runtime.JupyterHttpParams
import java.net.URI
import java.net.URL
import java.util.UUID

sealed class JupyterServerConfig {
  abstract val id: String
  abstract val name: String
  abstract fun getAuthority(): String?
}

data class JupyterManagedServerConfig(
  override val id: String,
  override val name: String,
  val argv: String = "",
  val environmentVariables: Map<String, String> = emptyMap(),
  val password: String = "",
) : JupyterServerConfig() {
  @get:JvmName("authorityOf")
  val authority: String get() = "managed-$id"

  override fun getAuthority(): String = authority

  companion object {
    @JvmField
    val DEFAULT = JupyterManagedServerConfig("managed", "Managed server")
  }
}

/** A server at [url] (no token in it), authenticated with [authParams]. */
data class JupyterConfiguredServerConfig(
  override val id: String,
  override val name: String,
  val url: String,
  val authParams: JupyterAuthParams,
  val useSystemProxy: Boolean = false,
) : JupyterServerConfig() {
  /** The URL; malformed ones throw MalformedURLException. */
  val uri: URI get() = URL(url).toURI()

  @get:JvmName("authorityOf")
  val authority: String get() = runCatching { uri.authority }.getOrNull() ?: url

  override fun getAuthority(): String = authority

  fun withBaseUri(uri: URI): JupyterConfiguredServerConfig = copy(url = uri.toString())

  fun withAuth(authParams: JupyterAuthParams): JupyterConfiguredServerConfig = copy(authParams = authParams)

  fun toConnectionParameters(): JupyterConnectionParameters =
    JupyterConnectionParameters(id, JupyterHttpParams(uri, authParams, authority, useSystemProxy), null, null)

  companion object {
    /** A config of [url]; its token query parameter, if any, becomes the token. */
    @JvmStatic
    fun new(url: String): JupyterConfiguredServerConfig {
      val token = Regex("[?&]token=([^&]*)").find(url)?.groupValues?.get(1)
      val bare = url.trim().substringBefore('?').trimEnd('/')
      return JupyterConfiguredServerConfig(UUID.randomUUID().toString(), bare, bare, JupyterTokenAuthParams(token))
    }
  }
}
