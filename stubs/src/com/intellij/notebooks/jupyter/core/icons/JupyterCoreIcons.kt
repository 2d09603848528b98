// Stand-in for the Jupyter core plug-in's icons.
package com.intellij.notebooks.jupyter.core.icons

import com.intellij.icons.NamedIcon
import javax.swing.Icon

object JupyterCoreIcons {
  @JvmField val JupyterNotebook: Icon = NamedIcon("JupyterNotebook")
  @JvmField val JupyterProject: Icon = NamedIcon("JupyterProject")
}
