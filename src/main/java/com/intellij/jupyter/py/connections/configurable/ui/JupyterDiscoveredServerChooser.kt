package com.intellij.jupyter.py.connections.configurable.ui

import com.intellij.jupyter.py.connections.server.discover.DiscoveredServer
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import kotlinx.coroutines.coroutineScope

/**
 * Finds the Jupyter servers running on this machine and lets the user pick one.
 */
class JupyterDiscoveredServerChooser(private val project: Project, private val disposable: Disposable?) {
  /** The picked server; null when none is found or the dialog is cancelled. */
  suspend fun discoverAndChoose(): DiscoveredServer? = coroutineScope(JupyterDiscoveredServerChooserDiscoverAndChooseClosure(project, disposable))
}
