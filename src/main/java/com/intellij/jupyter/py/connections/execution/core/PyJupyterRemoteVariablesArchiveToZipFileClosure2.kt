/*
 * Packs a list of local directories into one zip archive at a target path, run as a suspend
 * closure that takes a coroutine scope. It creates the archive's parent directories, opens the zip
 * stream and adds each directory in turn while reporting progress.
 */
package com.intellij.jupyter.py.connections.execution.core

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.platform.util.progress.forEachWithProgress
import com.intellij.platform.util.progress.reportSequentialProgress
import com.intellij.util.io.ZipUtil
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipOutputStream

internal class PyJupyterRemoteVariablesArchiveToZipFileClosure2(
  private val targetZip: Path,
  private val dirsToAdd: List<File>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val parentDir = targetZip.parent
    // FileOutputStream cannot create missing parent directories, so they are made first.
    if (!Files.exists(parentDir)) {
      Files.createDirectories(parentDir)
    }
    targetZip.toFile().let { targetZipFile ->
      FileOutputStream(targetZipFile).use { fileOutputStream ->
        ZipOutputStream(fileOutputStream).use { zip ->
          reportSequentialProgress(2) { reporter ->
            reporter.itemStep(JupyterBundle.message("progress.prepare.utils.for.upload"))
            // Each directory's entries go under its own name as the path prefix inside the
            // archive.
            dirsToAdd.forEachWithProgress { dirToAdd ->
              try {
                // hidden entries (names starting with a dot) are skipped
                ZipUtil.addDirToZipRecursively(zip, targetZipFile, dirToAdd, dirToAdd.name, { !it.name.startsWith(".") }, null)
              }
              catch (t: Throwable) {
                // A failure is logged and the loop moves on, so the archive may lack that
                // directory but is still closed and written.
                PyJupyterRemoteVariables.thisLogger().error("Cannot add dir $dirToAdd to zip", t)
              }
            }
          }
        }
      }
    }
  }
}
