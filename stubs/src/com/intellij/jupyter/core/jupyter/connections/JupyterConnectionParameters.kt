// Stand-in for the Jupyter core plug-in's connection parameters: the server of a config, its local root and interpreter when it is local.
package com.intellij.jupyter.core.jupyter.connections

import com.intellij.jupyter.core.jupyter.connections.runtime.JupyterHttpParams
import com.intellij.openapi.projectRoots.Sdk
import java.net.URI
import java.nio.file.Path

data class JupyterConnectionParameters(val configId: String, val httpParams: JupyterHttpParams, val localWorkspaceRootPath: Path?, val sdk: Sdk?) {
  val uri: URI get() = httpParams.baseUrl
}
