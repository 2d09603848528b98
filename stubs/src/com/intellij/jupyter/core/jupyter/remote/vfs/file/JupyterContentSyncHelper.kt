// Stand-in for the Jupyter core plug-in's sync of files with servers: a local file written to a server with the contents API.
package com.intellij.jupyter.core.jupyter.remote.vfs.file

import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.vfs.VirtualFile

object JupyterContentSyncHelper {
  suspend fun uploadFileToRemote(file: VirtualFile, remotePath: JupyterRemotePath) {
    val config = JupyterConnectionSettingsManager.getInstance().getConnectionSettingsForAuthority(remotePath.authority) ?: error("No server ${remotePath.authority}")
    JupyterServers.getInstance().getServer(config.toConnectionParameters()).client.fileContentsApi.upload(remotePath, file.contentsToByteArray())
  }
}
