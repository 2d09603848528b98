// Stand-in for IntelliJ Platform's icons: named empty icons.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class NamedIcon(private val name: String) : Icon {
  /**
   * These icons draw nothing, unlike the platform's, which paint images; every one reports 16 by
   * 16.
   */
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth() = 16
  override fun getIconHeight() = 16
  override fun toString() = name
}

object AllIcons {
  object Actions {
    @JvmField val Checked: Icon = NamedIcon("Checked")
    @JvmField val Refresh: Icon = NamedIcon("Refresh")
    @JvmField val Execute: Icon = NamedIcon("Execute")
  }

  object FileTypes {
    @JvmField val Text: Icon = NamedIcon("Text")
  }

  object General {
    @JvmField val InspectionsOK: Icon = NamedIcon("InspectionsOK")
    @JvmField val Error: Icon = NamedIcon("Error")
    @JvmField val GearPlain: Icon = NamedIcon("GearPlain")
  }

  object Debugger {
    @JvmField val Console: Icon = NamedIcon("Console")
  }

  object Nodes {
    @JvmField val Folder: Icon = NamedIcon("Folder")
  }
}
