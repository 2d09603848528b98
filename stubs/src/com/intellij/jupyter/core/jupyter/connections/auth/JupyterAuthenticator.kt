// Stand-in for the Jupyter core plug-in's authentication with a server: the token in the session's header, checked on api/status.
package com.intellij.jupyter.core.jupyter.connections.auth

import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import java.net.URI

object JupyterAuthenticator {
  /** The base URI of the server at [uri]: with a trailing slash, without query. */
  suspend fun detectUri(uri: URI, auth: JupyterAuthParams, session: HttpSession): URI =
    URI(uri.scheme, null, uri.host, uri.port, uri.path.trimEnd('/') + "/", null, null).also { session.baseURI = it }

  suspend fun authenticateSession(baseUri: URI, auth: JupyterAuthParams, session: HttpSession): JupyterAuthParams {
    (auth as? JupyterTokenAuthParams)?.token?.let { session.headers["Authorization"] = "token $it" }
    val (_, response) = session.executeAsync(HttpSession.Request(HttpSession.Method.GET, baseUri.resolve("api/status")))
    if (response.statusCode != 200) throw JupyterRestClientErrorResponseException(response.statusCode, if (response.statusCode == 403) "Forbidden" else "Unexpected answer")
    return auth
  }
}
