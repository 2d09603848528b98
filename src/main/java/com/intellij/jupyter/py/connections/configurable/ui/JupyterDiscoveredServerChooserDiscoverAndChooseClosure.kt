/*
 * Finds Jupyter servers on a background dispatcher, then on the EDT either reports that none were
 * found or lets the user pick one in a modal dialog. The class is itself a suspend function of a
 * CoroutineScope, so callers run it like a lambda. The combo box writes into an AtomicProperty
 * that is read only after the dialog closes with OK.
 */
package com.intellij.jupyter.py.connections.configurable.ui

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.py.connections.server.discover.DiscoveredServer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.openapi.ui.Messages
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.panel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The optional disposable is tied to the chooser dialog's lifetime; null means nothing extra is
 * attached.
 */
internal class JupyterDiscoveredServerChooserDiscoverAndChooseClosure(
  private val project: Project,
  private val disposable: Disposable?,
) : suspend (CoroutineScope) -> DiscoveredServer? {

  override suspend fun invoke(scope: CoroutineScope): DiscoveredServer? {
    // Discovery runs off the EDT, the UI parts run on it
    val servers = withContext(Dispatchers.Default, JupyterDiscoveredServerChooserDiscoverAndChooseServersClosure1x1(project))
    // Returns null here and also on Cancel, so callers cannot tell "none found" from "cancelled".
    if (servers.isEmpty()) {
      showNoServersFound()
      return null
    }
    return chooseServer(servers)
  }

  private suspend fun showNoServersFound() {
    withContext(Dispatchers.EDT) {
      Messages.showInfoMessage(
        project,
        JupyterRemoteBundle.message("Jupyter.server.settings.discover.local.servers.no.servers.found.message"),
        JupyterRemoteBundle.message("Jupyter.server.settings.discover.local.servers.no.servers.found.title")
      )
    }
  }

  private suspend fun chooseServer(
    servers: List<DiscoveredServer>,
  ): DiscoveredServer? = withContext(Dispatchers.EDT) {
    // showAndGet below returns true only for the OK action added here.
    val dialog = DialogBuilder().apply {
      addOkAction()
      addCancelAction()
      disposable?.let { addDisposable(it) }
    }

    // first() cannot throw because an empty list returned earlier; preselecting it means pressing
    // OK without touching the combo box yields the first server.
    val selectedServer = AtomicProperty<DiscoveredServer?>(servers.first())

    dialog.title(JupyterRemoteBundle.message("Jupyter.server.settings.discover.local.servers.dialog.title"))
    dialog.centerPanel(
      panel {
        row(JupyterRemoteBundle.message("Jupyter.server.settings.discover.local.servers.dialog.server.label")) {
          comboBox(
            servers,
            SimpleListCellRenderer.create { label, server, _ ->
              label.text = "${server?.uri} (${server?.path})"
            }
          ).bindItem(selectedServer)
        }
      }
    )

    // Blocks modally on the EDT until the dialog closes.
    if (dialog.showAndGet()) {
      selectedServer.get()
    } else {
      null
    }
  }
}
