// Stand-in for IntelliJ Platform's common icons.
package com.intellij.util

import com.intellij.icons.AllIcons
import javax.swing.Icon

object PlatformIcons {
  @JvmField val FOLDER_ICON: Icon = AllIcons.Nodes.Folder
}
