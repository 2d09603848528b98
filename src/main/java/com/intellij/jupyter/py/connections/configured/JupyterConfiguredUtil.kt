package com.intellij.jupyter.py.connections.configured

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthenticator
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterConnectionError
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientException
import com.intellij.jupyter.core.jupyter.connections.runtime.JupyterHttpParams
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.utils.JupyterUrlUtils
import com.intellij.notebooks.jupyter.core.jupyter.preview.addPathSegment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.RuntimeExceptionWithAttachments
import com.intellij.openapi.util.Disposer
import java.io.IOException
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException

object JupyterConfiguredUtil {
  suspend fun verifyAndGetConfig(url: String): JupyterConfiguredServerConfig = verifyAndGetConfig(JupyterConfiguredServerConfig.new(url))

  /**
   * Verifies the connection to a Jupyter server based on the provided configuration and
   * returns an updated configuration with the verified connection parameters.
   *
   * @param rawConfig The raw configuration containing the server URI, authentication parameters,
   *                  and proxy settings.
   * @return A configuration object with updated connection parameters if verification succeeds.
   * @throws JupyterConnectionError If the connection verification fails, detailed exceptions
   *                                include malformed URL, wrong server response, connection errors,
   *                                or unexpected errors.
   */
  suspend fun verifyAndGetConfig(rawConfig: JupyterConfiguredServerConfig): JupyterConfiguredServerConfig {
    // MalformedURLException is a subclass of IOException, so its catch has to stay above the
    // IOException one or it would get the generic connection message.
    try {
      val connection = checkConnectionAndGetConnectionParams(rawConfig.uri, rawConfig.authParams, rawConfig.useSystemProxy)
      // The detected base URL and the authenticated parameters replace the raw ones; the rest of
      // the raw config is kept.
      return rawConfig.withBaseUri(connection.baseUrl).withAuth(connection.authParams)
    }
    catch (e: MalformedURLException) {
      throw JupyterConnectionError(JupyterRemoteBundle.message("Jupyter.remote.verify.url.malformed"), e)
    }
    catch (err: JupyterRestClientErrorResponseException) {
      throw JupyterConnectionError(JupyterRemoteBundle.message("Jupyter.remote.verify.url.wrong.response", err.code, err.message), err)
    }
    catch (err: IOException) {
      throw JupyterConnectionError(JupyterRemoteBundle.message("Jupyter.remote.verify.url.connection.error"), err)
    }
    catch (err: RuntimeException) {
      // Only RuntimeExceptionWithAttachments is logged as an error; every other runtime failure is
      // just wrapped for the caller.
      if (err is RuntimeExceptionWithAttachments) {
        Logger.getInstance(JupyterConnectionError::class.java).error("Got unexpected error while verified url ${rawConfig.uri}", err)
      }
      throw JupyterConnectionError(JupyterRemoteBundle.message("Jupyter.remote.verify.url.unexpected.error"), err)
    }
  }

  private fun parseUrlForVerifying(trimmedUrl: String): URI {
    try {
      val url = JupyterUrlUtils.convertToUrlObject(trimmedUrl)
      return url.toURI()
    }
    catch (err: MalformedURLException) {
      throw JupyterConnectionError(JupyterRemoteBundle.message("Jupyter.remote.verify.url.malformed"), err)
    }
    catch (err: URISyntaxException) {
      throw JupyterConnectionError(JupyterRemoteBundle.message("Jupyter.remote.verify.url.malformed"), err)
    }
  }

  fun sanitizeUrlForVerifying(jupyterUrl: String?): URI {
    // Null, empty and whitespace-only input all take the same path into the parser.
    val trimmedUrl = jupyterUrl?.trim()?.ifEmpty { null }
    return parseUrlForVerifying(trimmedUrl ?: "")
  }

  /**
   * Verifies the connection and gets connection parameters for a given URI configuration.
   *
   * @param uri The URI containing the scheme, host, and optional port.
   * @param auth Authentication parameters required to establish a connection.
   * @param useSystemProxy Boolean indicating whether to use the system proxy.
   * @return A `JupyterHttpParams` instance containing base URL, auth parameters, and a cache key.
   * @throws JupyterRestClientException If connection verification fails.
   * @throws IOException If an I/O error occurs during connection.
   */
  suspend fun checkConnectionAndGetConnectionParams(
    uri: URI,
    auth: JupyterAuthParams,
    useSystemProxy: Boolean,
  ): JupyterHttpParams {
    val session = HttpSession.Factory.create(uri, useSystemProxy)
    try {
      // Order matters: the base URI is detected first, authentication runs against that detected
      // URI, and only then is the kernels endpoint probed.
      val baseUri = JupyterAuthenticator.detectUri(uri, auth, session)
      val authParams = JupyterAuthenticator.authenticateSession(baseUri, auth, session)
      checkConnection(session)

      val cacheKey = ""
      return JupyterHttpParams(baseUri, authParams, cacheKey, useSystemProxy)
    }
    finally {
      // The session lives only for this check and is disposed on success and failure alike, so the
      // returned params never hold it.
      Disposer.dispose(session)
    }
  }

  private suspend fun checkConnection(session: HttpSession) {
    // A GET on api/kernels confirms that both the URL and the credentials work, not just that the
    // host answers.
    val request = HttpSession.Request(HttpSession.Method.GET, session.baseURI.addPathSegment("api/kernels"))
    val (_, response) = session.executeAsync(request)
    if (response.statusCode != 200) {
      throw JupyterRestClientException(response.statusCode,
                                       "Error with connection to Jupyter: server responded with ${response.statusCode} on $request." +
                                       " 200 was expected.",
                                       request, response, response.body.reader().readText())
    }

    val body = response.body.reader().readText()
    // The kernels endpoint returns a JSON array, so only the first character is checked; leading
    // whitespace also fails this check.
    if (!body.startsWith("[")) {
      throw JupyterRestClientException(response.statusCode, "Error with connection to Jupyter: server responded not JSON", request,
                                       response, response.body.reader().readText())
    }
  }

  /**
   * Generates a unique name by appending a counter to the given name if necessary.
   * Ensures the returned name does not exist in the provided list of registered names.
   *
   * @param baseName The base name to be validated for uniqueness.
   * @param registeredNames A list of names already in use to check against.
   * @return A unique name based on the input name, with a counter if needed.
   */
  fun generateUniqueName(baseName: String, registeredNames: List<String>): String {
    var finalName = baseName
    var counter = 1
    // The counter suffix is always added to baseName, not to the last candidate. For example,
    // "Server" with ["Server", "Server (1)"] gives "Server (2)". A name not in the list comes back
    // unchanged.
    while (finalName in registeredNames) {
      finalName = "$baseName ($counter)"
      counter++
    }
    return finalName
  }

}
