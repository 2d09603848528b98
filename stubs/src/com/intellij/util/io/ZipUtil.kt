// Stand-in for IntelliJ Platform's zip utilities.
package com.intellij.util.io

import java.io.File
import java.io.FileFilter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipUtil {
  /** Adds [dir] and what it holds, that [filter] accepts, under [relativePath]. */
  @JvmStatic
  fun addDirToZipRecursively(zip: ZipOutputStream, zipFile: File?, dir: File, relativePath: String, filter: FileFilter?, writtenItemRelativePaths: MutableSet<String>?): Boolean {
    // Ignores zipFile and writtenItemRelativePaths, which the platform's version uses to skip the
    // archive itself and any path already written, and always returns true.
    for (child in dir.listFiles().orEmpty().sortedBy { it.name }) {
      if (filter != null && !filter.accept(child)) continue
      val path = "$relativePath/${child.name}"
      if (child.isDirectory) addDirToZipRecursively(zip, zipFile, child, path, filter, writtenItemRelativePaths)
      else {
        zip.putNextEntry(ZipEntry(path))
        child.inputStream().use { it.copyTo(zip) }
        zip.closeEntry()
      }
    }
    return true
  }
}

object DigestUtil {
  @JvmStatic
  fun sha256Hex(bytes: ByteArray): String = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
