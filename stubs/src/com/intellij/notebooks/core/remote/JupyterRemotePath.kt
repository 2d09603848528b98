// Stand-in for the notebooks core's path of a file on a Jupyter server: the server's authority and the path from its root.
package com.intellij.notebooks.core.remote

data class JupyterRemotePath(val authority: String, val jupyterPath: String) {
  fun resolve(name: String): JupyterRemotePath = JupyterRemotePath(authority, if (jupyterPath.isEmpty()) name else "$jupyterPath/$name")

  companion object {
    @JvmStatic
    fun parse(authority: String, path: String): JupyterRemotePath = JupyterRemotePath(authority, path.trim('/'))
  }
}
