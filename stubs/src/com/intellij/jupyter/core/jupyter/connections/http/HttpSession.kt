// Stand-in for the Jupyter core plug-in's HTTP session with a server: java.net.http, with the session's headers on each request.
package com.intellij.jupyter.core.jupyter.connections.http

import com.intellij.openapi.Disposable
import kotlinx.coroutines.future.await
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.ConcurrentHashMap

class HttpSession private constructor(var baseURI: URI) : Disposable {
  enum class Method { GET, POST, PUT, PATCH, DELETE }

  data class Request(val method: Method, val uri: URI, val body: String? = null)

  class Response(val statusCode: Int, val body: InputStream)

  val headers = ConcurrentHashMap<String, String>()
  private val client = HttpClient.newHttpClient()

  suspend fun executeAsync(request: Request): Pair<Request, Response> {
    val builder = HttpRequest.newBuilder(request.uri).method(request.method.name, request.body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
    headers.forEach { (name, value) -> builder.header(name, value) }
    request.body?.let { builder.header("Content-Type", "application/json") }
    val response = client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofInputStream()).await()
    return request to Response(response.statusCode(), response.body())
  }

  override fun dispose() {}

  object Factory {
    @JvmStatic
    fun create(uri: URI, useSystemProxy: Boolean): HttpSession = HttpSession(uri)
  }
}

open class JupyterRestClientException(val code: Int, message: String, val request: HttpSession.Request?, val response: HttpSession.Response?, val body: String?) :
  IOException(message)

class JupyterRestClientErrorResponseException(code: Int, message: String) : JupyterRestClientException(code, message, null, null, null)

/** The URI without its query, where a token may be. */
val URI.obfuscated: String get() = URI(scheme, null, host, port, path, null, null).toString()
