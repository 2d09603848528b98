// Stand-in for the Jupyter core plug-in's files of remote servers: a path on a server (its contents through the server's contents
// API), kept locally under a folder of its own.
package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class JupyterRemoteVirtualFile internal constructor(val remotePath: JupyterRemotePath) : VirtualFile() {
  /** The local copy of the file. */
  val localFilePath: Path get() = JupyterRemoteFileSystem.cache.resolve(remotePath.authority.replace(':', '_')).resolve(remotePath.jupyterPath)

  override val name: String get() = remotePath.jupyterPath.substringAfterLast('/').ifEmpty { remotePath.authority }
  override val path: String get() = "${remotePath.authority}/${remotePath.jupyterPath}".trimEnd('/')
  override val url: String get() = "jupyter-remote://$path"
  override val parent: VirtualFile? get() = if (remotePath.jupyterPath.isEmpty()) null else JupyterRemoteVirtualFile(JupyterRemotePath.parse(remotePath.authority, remotePath.jupyterPath.substringBeforeLast('/', "")))
  override val isDirectory: Boolean get() = remotePath.jupyterPath.isEmpty() || Files.isDirectory(localFilePath)
  override val children: Array<VirtualFile> get() = emptyArray()
  /**
   * The stub reads only the local copy and never contacts the server, while the real remote file
   * gets its contents from the Jupyter server.
   */
  override fun contentsToByteArray(): ByteArray = Files.readAllBytes(localFilePath)
  override fun setBinaryContent(content: ByteArray) {
    Files.createDirectories(localFilePath.parent)
    Files.write(localFilePath, content)
  }
  override fun toNioPath(): Path = localFilePath
  override fun equals(other: Any?) = other is JupyterRemoteVirtualFile && other.remotePath == remotePath
  override fun hashCode() = remotePath.hashCode()
}

class JupyterRemoteFileSystem private constructor() {
  private val authorities = ConcurrentHashMap<String, JupyterRemoteVirtualFile>()

  /** The root of the server [authority]. */
  fun getOrCreateAuthority(authority: String): JupyterRemoteVirtualFile = authorities.computeIfAbsent(authority) { JupyterRemoteVirtualFile(JupyterRemotePath(it, "")) }

  fun findFile(path: JupyterRemotePath): JupyterRemoteVirtualFile = JupyterRemoteVirtualFile(path)

  companion object {
    internal val cache: Path by lazy { Files.createTempDirectory("jupyter-remote") }
    private val instance = JupyterRemoteFileSystem()

    @JvmStatic
    fun getInstance(): JupyterRemoteFileSystem = instance
  }
}
