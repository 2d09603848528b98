/*
 * Builds and runs a modal dialog for editing the Jupyter server configs. A list on the left holds
 * one configurable per config, the selected one's form fills the center, and the Add and Remove
 * buttons change only the list model. Nothing reaches the settings manager until OK: then the
 * removed configs are deleted, and the changed or new forms are applied. Cancel leaves the manager
 * untouched. Every configurable is registered to one disposable that the dialog disposes when it
 * closes.
 */
package com.intellij.jupyter.py.connections

import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.py.connections.configurable.JupyterConfiguredServerConfigurable
import com.intellij.jupyter.py.connections.configurable.JupyterManagedServerConfigurable
import com.intellij.jupyter.py.connections.configurable.JupyterServerConfigurable
import com.intellij.jupyter.py.connections.configurable.ui.test.setCenterComponent
import com.intellij.jupyter.py.connections.configured.JupyterConfiguredUtil
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.openapi.util.Disposer
import com.intellij.ui.SimpleListCellRenderer
import java.awt.BorderLayout
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JList
import javax.swing.JPanel

/**
 * The Jupyter server settings: the servers in a list, the selected one's form beside it, servers added and removed.
 */
object JupyterConnectionSettings {
  /**
   * The URL a new server starts with; the user edits it in that server's form.
   */
  private const val NEW_SERVER_URL = "http://localhost:8888"

  /**
   * Opens the settings with the server [configId] selected; after OK the forms are applied and the selected server's id is returned,
   * after Cancel null.
   */
  fun open(project: Project, configId: String?): String? {
    val manager = JupyterConnectionSettingsManager.getInstance()
    // This is the parent of every configurable made here; the dialog disposes it on close, so the
    // forms go with the dialog.
    val disposable = Disposer.newDisposable()
    val model = DefaultListModel<JupyterServerConfigurable<*>>()
    // One configurable per saved config, each reset to its saved values by createConfigurable.
    manager.allConfigs.forEach { model.addElement(createConfigurable(project, it, disposable)) }
    // Holds the configs whose deletion waits for OK; only configs the manager already has are put
    // here.
    val removed = mutableListOf<JupyterServerConfig>()
    // Shows each configurable's display name; for a configured server that is its saved name.
    val list = JList(model).apply { cellRenderer = SimpleListCellRenderer.create { label, item, _ -> label.text = item?.getDisplayName() } }
    val form = JPanel(BorderLayout())
    // Each selection swaps the form in the center, and revalidate lays the panel out again.
    list.addListSelectionListener { form.setCenterComponent(list.selectedValue?.formPanel); form.revalidate() }

    val add = JButton(JupyterPyBundle.message("settings.add.server")).apply {
      addActionListener {
        // Holds the names of all listed servers, so the generated name of the new one does not
        // clash with them.
        val names = (0 until model.size()).map { model[it].getDisplayName() }
        // The new config exists only in the model; on OK it is applied because the manager has no
        // config with its id.
        val config = JupyterConfiguredServerConfig.new(NEW_SERVER_URL).copy(name = JupyterConfiguredUtil.generateUniqueName(JupyterPyBundle.message("settings.new.server.name"), names))
        model.addElement(createConfigurable(project, config, disposable))
        // Selecting the new server shows its form at once.
        list.selectedIndex = model.size() - 1
      }
    }
    val remove = JButton(JupyterPyBundle.message("settings.remove.server")).apply {
      addActionListener {
        // Does nothing when nothing is selected or the default managed server is selected, so that
        // server cannot be removed here.
        val selected = list.selectedValue?.takeIf { it.savedSettings.id != JupyterManagedServerConfig.DEFAULT.id } ?: return@addActionListener
        // A server added in this dialog is unknown to the manager, so it is only dropped from the
        // model and not queued for deletion.
        manager.getConfig(selected.savedSettings.id)?.let { removed += it }
        model.removeElement(selected)
        // Selects the first remaining item, so that a form stays shown.
        list.selectedIndex = 0
      }
    }
    // Selects the item whose id is configId; when configId is null or not listed, the first item
    // is selected.
    list.selectedIndex = (0 until model.size()).firstOrNull { model[it].savedSettings.id == configId } ?: 0

    // Puts the list with the buttons below it on the left and the selected form in the center.
    val content = JPanel(BorderLayout()).apply {
      add(JPanel(BorderLayout()).apply {
        add(list, BorderLayout.CENTER)
        add(JPanel().apply { add(add); add(remove) }, BorderLayout.SOUTH)
      }, BorderLayout.WEST)
      add(form, BorderLayout.CENTER)
    }
    val dialog = DialogBuilder().apply {
      title(JupyterPyBundle.message("settings.title"))
      centerPanel(content)
      addOkAction()
      addCancelAction()
      // The dialog disposes this disposable on close, and with it every configurable registered to
      // it.
      addDisposable(disposable)
    }
    // On Cancel, no changes reach the manager.
    if (!dialog.showAndGet()) return null

    // Removed configs are deleted first; they are no longer in the model. Then each form that
    // differs from its saved config, or whose id the manager lacks (a server added here), is
    // applied.
    removed.forEach { manager.removeConfig(it.id) }
    (0 until model.size()).map { model[it] }.filter { it.isModified() || manager.getConfig(it.savedSettings.id) == null }.forEach { it.apply() }
    // Returns the selected server's id, or null when the list has no selection.
    return list.selectedValue?.savedSettings?.id
  }

  /**
   * Picks the configurable class by the config's type. The when has no else branch, so these two
   * types cover every JupyterServerConfig.
   */
  private fun createConfigurable(project: Project, config: JupyterServerConfig, disposable: Disposable): JupyterServerConfigurable<*> =
    when (config) {
      is JupyterManagedServerConfig -> JupyterManagedServerConfigurable(project, config)
      is JupyterConfiguredServerConfig -> JupyterConfiguredServerConfigurable(project, config)
    }.also {
      // Registered to the dialog's disposable, which disposes it when the dialog closes.
      Disposer.register(disposable, it)
      // reset loads the saved config into the form before the form is first shown.
      it.reset()
    }
}
