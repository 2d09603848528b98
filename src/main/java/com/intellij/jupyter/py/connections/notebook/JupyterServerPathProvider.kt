/*
 * Finds the path a Python-dialect notebook has on a Jupyter server. A remote file reports its own
 * server path. A local file is made relative to the server root, which comes from the server
 * itself if it can compute it, or else from a discovery provider cached per connection. Files
 * outside that root, or with no root found, fall back to a module-relative path or a generated
 * name.
 */
package com.intellij.jupyter.py.connections.notebook

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.notebook.path.NotebookPathProvider
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServerEx
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.core.jupyter.server.JupyterServerPathUtils
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.NioPathUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import java.util.concurrent.ConcurrentHashMap
import com.intellij.jupyter.py.connections.server.discover.JupyterServerPathProvider as ServerRootProvider
import kotlin.io.path.relativeTo

class JupyterServerPathProvider : NotebookPathProvider {
  // The roots of servers whose root the server itself does not know, found by discovery
  private val serverRoots = ConcurrentHashMap<JupyterConnectionParameters, ServerRootProvider>()

  override suspend fun getNotebookPath(project: Project, file: VirtualFile, server: JupyterServer): String? {
    val notebook = BackedNotebookVirtualFile.takeIfBacked(file)?.notebook

    // A file not backed by a notebook has a null notebook, so it gets null here just like a
    // notebook in another language.
    if (notebook?.language !is JupyterPyDialect) {
      return null
    }

    if (file is JupyterRemoteVirtualFile) {
      return file.remotePath.jupyterPath
    }

    // computeIfAbsent means later calls for the same connection parameters share one discovery
    // provider.
    val serverPath = (server as? JupyterServerEx)?.getOrCalculateServerPath(project)
                     ?: serverRoots.computeIfAbsent(server.connectionParameters, ::ServerRootProvider).getOrCalculate(project)


    if (serverPath == null) {
      return generateNotRelativeToServerPath(project, file)
    }

    val nioNotebookPath = file.toNioPath()

    // Path.startsWith compares whole elements, so /home/a/bc is not under /home/a; for
    // /home/a/nb/x.ipynb, relativeTo gives nb/x.ipynb.
    if (!nioNotebookPath.startsWith(serverPath)) {
      return generateNotRelativeToServerPath(project, file)
    }

    return nioNotebookPath.relativeTo(serverPath).toString()
  }


  private fun generateNotRelativeToServerPath(project: Project, file: VirtualFile): String {
    val customName = generateCustomName(file)

    val module = ModuleUtil.findModuleForFile(file, project) ?: return customName

    val modulePath = JupyterServerPathUtils.getRelativePathFromModule(module, file)

    // If there is no module, no module-relative path or no canonical form, the result is the
    // generated name.
    return if (modulePath == null) customName else NioPathUtil.toCanonicalPath(modulePath) ?: customName
  }

  private fun generateCustomName(file: VirtualFile): String {
    return buildString {
      append("localFileConnectedToRemoteServer")
      append("_${(file as? VirtualFileWithId)?.id ?: "unknown"}")
      append("_${file.name}")
    }
  }
}
