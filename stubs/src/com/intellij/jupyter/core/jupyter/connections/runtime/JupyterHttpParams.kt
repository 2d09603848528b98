// Stand-in for the Jupyter core plug-in's HTTP parameters of a server.
package com.intellij.jupyter.core.jupyter.connections.runtime

import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthParams
import java.net.URI

data class JupyterHttpParams(val baseUrl: URI, val authParams: JupyterAuthParams, val cacheKey: String, val useSystemProxy: Boolean)
