/*
 * On project startup, outside unit-test mode, turns each connection authority known to the
 * settings manager into a remote file system authority and has the project's ephemeral module
 * manager make sure that authority has an initialized module.
 */
package com.intellij.jupyter.py.connections.modules

import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

class JupyterRemoteEphemeralProjectsActivity : ProjectActivity {

  override suspend fun execute(project: Project) {
    // Returns before reading connection settings or touching the remote file system when running
    // unit tests.
    if (ApplicationManager.getApplication().isUnitTestMode) return

    // Known authorities -> remote authority files, each with an initialized ephemeral module
    val authorities = JupyterConnectionSettingsManager.getInstance().knownAuthorities
    val manager = JupyterRemoteEphemeralModuleManager.getInstance(project)

    authorities
      .map { JupyterRemoteFileSystem.getInstance().getOrCreateAuthority(it) }
      .forEach {
        manager.ensureModuleInitialized(it)
      }
  }
}
