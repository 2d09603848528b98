/*
 * Shows a connection test status as a coloured label with an icon and a shortened text, plus a
 * details link. The link is shown only when the status carries an error or an extra description.
 * Clicking the link opens a popup with the full text built by createErrorPanel. The status is kept
 * in a field, so the popup always reflects the last updateStatus call. addControls places both
 * parts into a BorderLayout parent.
 */
package com.intellij.jupyter.py.connections.configurable.ui.test

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.py.connections.configurable.ui.test.status.TestConnectionStatus
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.components.ActionLink
import java.awt.BorderLayout
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * The constructor's status is applied at once by init, so the label is filled before the first
 * update.
 */
class StatusIndicator(private var currentStatus: TestConnectionStatus) {
  private val statusLabel = JLabel()
  private val detailsLabel = ActionLink(JupyterBundle.message("settings.testConnection.details")).apply {
    addActionListener { showDetailsPopup() }
  }

  init {
    updateStatus(currentStatus)
  }

  /**
   * Reads currentStatus when the link is clicked, not when it was created.
   */
  private fun showDetailsPopup() {
    val panel = createErrorPanel(currentStatus.error, currentStatus.additionalErrorDescription)
    // The popup is non-modal, closes on Escape or an outside click, can be resized and is kept
    // within the screen.
    val popup = JBPopupFactory.getInstance().createComponentPopupBuilder(panel, null)
      .setRequestFocus(true)
      .setModalContext(false)
      .setCancelKeyEnabled(true)
      .setCancelOnClickOutside(true)
      .setLocateWithinScreenBounds(true)
      .setResizable(true)
      .setFocusable(true)
      .createPopup()
    popup.showUnderneathOf(detailsLabel)
  }

  /**
   * Reports only the status label's visibility; the details link is shown or hidden separately.
   */
  fun isVisible() = statusLabel.isVisible

  /**
   * Assumes the parent uses BorderLayout, since CENTER and EAST are BorderLayout constraints.
   */
  fun addControls(parent: JPanel) {
    parent.add(statusLabel, BorderLayout.CENTER)
    parent.add(detailsLabel, BorderLayout.EAST)
  }

  fun updateStatus(status: TestConnectionStatus) {
    currentStatus = status
    statusLabel.foreground = status.color
    // Text over 45 characters is cut to 45 with an ellipsis appended; for example, a 60-character
    // description shows its first 45 characters plus "...".
    statusLabel.text = StringUtil.first(status.shortDescription, MAX_SHORT_DESC_LENGTH, true)
    statusLabel.icon = status.icon
    detailsLabel.isVisible = status.error != null || status.additionalErrorDescription != null
  }

  companion object {
    const val MAX_SHORT_DESC_LENGTH = 45
  }
}
