/*
 * Exercises the one registered NotebookPathProvider, which gives the path a notebook file has on a
 * Jupyter server. The path helper builds connection parameters for a localhost server with token
 * "t" and the given root, asks JupyterServers for that server and blocks on the suspending
 * getNotebookPath. Each call uses its own port, so no two calls share connection parameters. The
 * cases cover a root that holds the file, a root that does not, a file outside the project, a
 * remote file and a notebook that is not Python.
 */
package com.intellij.jupyter.py.connections.notebook

import com.intellij.idea.Launcher
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.notebook.path.NotebookPathProvider
import com.intellij.jupyter.core.jupyter.connections.runtime.JupyterHttpParams
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.jupyter.py.TestProjects
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

class JupyterServerPathProviderTest {
  private fun path(project: Project, file: VirtualFile, port: Int, root: Path?): String? {
    val params = JupyterConnectionParameters("test", JupyterHttpParams(URI("http://localhost:$port/"), JupyterTokenAuthParams("t"), "", false), root, null)
    return runBlocking { NotebookPathProvider.EP.extensionList.single().getNotebookPath(project, file, JupyterServers.getInstance().getServer(params)) }
  }

  @Test
  fun `a notebook's path is from the server's root, else from its module, else a name of its own`(): Unit =
    TestProjects.withProject(mapOf("sub/a.ipynb" to TestProjects.notebook(), "r.ipynb" to TestProjects.notebook().replace("\"python\"", "\"R\""))) { project, dir ->
      val file = Launcher.file(project, "sub/a.ipynb")
      // The root is the project directory, so the path is the file's path below it.
      assertEquals("sub/a.ipynb", path(project, file, 1, dir))
      // With the root at sub, the same file is just a.ipynb.
      assertEquals("a.ipynb", path(project, file, 2, dir.resolve("sub")))
      // A root that does not contain the file falls back to the path within the project's module,
      // which is sub/a.ipynb again.
      assertEquals("sub/a.ipynb", path(project, file, 3, Files.createTempDirectory("other")))
      val outside = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(Files.createTempDirectory("outside").resolve("o.ipynb"), TestProjects.notebook()))!!
      // A file outside both the root and the project gets a generated name made of the prefix, the
      // file's virtual file id, an underscore and its name.
      assertEquals("localFileConnectedToRemoteServer_${(outside as VirtualFileWithId).id}_o.ipynb", path(project, outside, 4, Files.createTempDirectory("other")))
      val remote = JupyterRemoteFileSystem.getInstance().findFile(JupyterRemotePath("localhost:5", "data/b.ipynb"))
      remote.setBinaryContent(TestProjects.notebook().toByteArray())
      // A remote file keeps its own remote path even when no root is given.
      assertEquals("data/b.ipynb", path(project, remote, 5, null))
      // The notebook whose language is changed from python to R gets no path at all.
      assertNull(path(project, Launcher.file(project, "r.ipynb"), 6, dir))
    }

  /**
   * No root is passed here, so the server started over the project directory has to reveal it,
   * giving the same sub/a.ipynb as a root given by hand.
   */
  @Test
  fun `the root of a server that does not tell it is discovered`(): Unit = TestProjects.withProject(mapOf("sub/a.ipynb" to TestProjects.notebook())) { project, dir ->
    TestProjects.withServer(dir, "t") { port -> assertEquals("sub/a.ipynb", path(project, Launcher.file(project, "sub/a.ipynb"), port, null)) }
  }
}
