// Stand-in for IntelliJ Platform's virtual files: files and folders of the local disk, read and written directly.
package com.intellij.openapi.vfs

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.util.UserDataHolderBase
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

abstract class VirtualFile : UserDataHolderBase() {
  abstract val name: String
  abstract val path: String
  abstract val parent: VirtualFile?
  abstract val isDirectory: Boolean
  abstract val children: Array<VirtualFile>
  abstract fun contentsToByteArray(): ByteArray
  abstract fun setBinaryContent(content: ByteArray)
  abstract fun toNioPath(): Path

  val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
  val nameWithoutExtension: String get() = name.substringBeforeLast('.')
  open val fileType: FileType get() = FileTypeManager.getInstance().getFileTypeByExtension(extension ?: "")
  open val isValid: Boolean get() = true
  open val url: String get() = "file://$path"

  open fun exists(): Boolean = isValid

  fun findChild(name: String): VirtualFile? = children.find { it.name == name }

  /**
   * This does nothing, because every read here goes straight to disk; the platform refreshes its
   * cached file tree.
   */
  open fun refresh(asynchronous: Boolean, recursive: Boolean) {}

  open fun createChildData(requestor: Any?, name: String): VirtualFile = error("Cannot create $name in $path")

  override fun toString() = path
}

interface VirtualFileWithId {
  val id: Int
}

class LocalVirtualFile internal constructor(private val nioPath: Path) : VirtualFile(), VirtualFileWithId {
  override val name: String get() = nioPath.fileName?.toString() ?: nioPath.toString()
  /**
   * On Windows this path keeps backslashes, unlike the platform, whose paths always use /.
   */
  override val path: String get() = nioPath.toString()
  override val parent: VirtualFile? get() = nioPath.parent?.let { LocalFileSystem.getInstance().findFileByNioFile(it) }
  override val isDirectory: Boolean get() = Files.isDirectory(nioPath)
  override val isValid: Boolean get() = Files.exists(nioPath)
  override val children: Array<VirtualFile>
    get() = if (isDirectory) Files.list(nioPath).use { s -> s.sorted().map { LocalFileSystem.getInstance().findFileByNioFile(it)!! }.toList().toTypedArray() } else emptyArray()
  override val id: Int get() = LocalFileSystem.idOf(nioPath)

  override fun contentsToByteArray(): ByteArray = Files.readAllBytes(nioPath)
  /**
   * This writes to disk at once with no write action needed, whereas the platform requires one.
   */
  override fun setBinaryContent(content: ByteArray) {
    Files.write(nioPath, content)
  }

  override fun toNioPath(): Path = nioPath

  override fun createChildData(requestor: Any?, name: String): VirtualFile =
    LocalFileSystem.getInstance().findFileByNioFile(Files.createFile(nioPath.resolve(name)))!!

  override fun equals(other: Any?) = other is LocalVirtualFile && other.nioPath == nioPath
  override fun hashCode() = nioPath.hashCode()
}

class LocalFileSystem private constructor() {
  fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Path.of(path))

  /** The one file object of [path], so that its user data stays. */
  fun findFileByNioFile(path: Path): VirtualFile? = path.toAbsolutePath().normalize().takeIf { Files.exists(it) }?.let { files.computeIfAbsent(it, ::LocalVirtualFile) }

  /**
   * This is the same lookup as findFileByNioFile here, because both check the disk directly; the
   * platform's plain lookup can miss files it has not yet refreshed.
   */
  fun refreshAndFindFileByNioFile(path: Path): VirtualFile? = findFileByNioFile(path)

  fun findFileByIoFile(file: File): VirtualFile? = findFileByNioFile(file.toPath())

  companion object {
    private val instance = LocalFileSystem()
    private val ids = ConcurrentHashMap<Path, Int>()
    private val files = ConcurrentHashMap<Path, LocalVirtualFile>()
    private val nextId = AtomicInteger(1)

    internal fun idOf(path: Path): Int = ids.computeIfAbsent(path) { nextId.getAndIncrement() }

    @JvmStatic
    fun getInstance(): LocalFileSystem = instance
  }
}

object VfsUtil {
  @JvmStatic
  fun findFileByIoFile(file: File, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByIoFile(file)
}

object VirtualFileUtil {
  @JvmStatic
  fun findDocument(file: VirtualFile): Document? = FileDocumentManager.getInstance().getDocument(file)

  @JvmStatic
  fun writeText(file: VirtualFile, text: String) = file.setBinaryContent(text.toByteArray())
}
