/*
 * Runs the project's local server discovery as a suspend function of a CoroutineScope, for use
 * with coroutineScope, and returns the discoverer's list unchanged.
 */
package com.intellij.jupyter.py.connections.configurable.ui

import com.intellij.jupyter.py.connections.server.discover.DiscoveredServer
import com.intellij.jupyter.py.connections.server.discover.JupyterLocalServerDiscoverer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

internal class JupyterDiscoveredServerChooserDiscoverAndChooseServersClosure1x1(
  private val project: Project,
) : suspend (CoroutineScope) -> List<DiscoveredServer> {
  override suspend fun invoke(scope: CoroutineScope): List<DiscoveredServer> = JupyterLocalServerDiscoverer.getInstance(project).discover()
}
