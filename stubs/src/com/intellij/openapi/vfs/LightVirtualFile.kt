// Stand-in for IntelliJ Platform's files in memory.
package com.intellij.openapi.vfs

import java.nio.file.Path

class LightVirtualFile(override val name: String, private var content: ByteArray = ByteArray(0)) : VirtualFile() {
  override val path: String get() = "/light/$name"
  override val url: String get() = "light://$name"
  override val parent: VirtualFile? get() = null
  override val isDirectory: Boolean get() = false
  override val children: Array<VirtualFile> get() = emptyArray()
  override fun contentsToByteArray(): ByteArray = content
  override fun setBinaryContent(content: ByteArray) { this.content = content }
  /**
   * This gives a path that names no disk file; the platform throws for files held in memory.
   */
  override fun toNioPath(): Path = Path.of(path)
}
