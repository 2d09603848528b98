/*
 * Each status carries the text, color and icon that the indicator shows, and a failure also
 * carries its error.
 */
package com.intellij.jupyter.py.connections.configurable.ui.test.status

import com.intellij.icons.AllIcons
import com.intellij.jupyter.py.utils.JupyterPyBundle
import java.awt.Color
import javax.swing.Icon

/**
 * The result of a test of a server's connection, as the status indicator shows it.
 */
sealed class TestConnectionStatus(
  val shortDescription: String?,
  val color: Color?,
  val icon: Icon?,
  val error: Throwable? = null,
  val additionalErrorDescription: String? = null,
) {
  /**
   * NotTested has no text, color or icon.
   */
  object NotTested : TestConnectionStatus(null, null, null)

  object InProgress : TestConnectionStatus(JupyterPyBundle.message("test.connection.in.progress"), null, null)

  /**
   * Success has a green color and an OK icon.
   */
  object Success : TestConnectionStatus(JupyterPyBundle.message("test.connection.success"), Color(0x59A869), AllIcons.General.InspectionsOK)

  /**
   * The text is the error's message and the extra text is its cause's message; either may be null.
   */
  class Failed(error: Throwable) : TestConnectionStatus(error.message, Color(0xC7222D), AllIcons.General.Error, error, error.cause?.message)
}
