// Stand-in for the Jupyter core plug-in's licence: the stand-in is always the unpaid version.
package com.intellij.jupyter.core.premium

object JupyterLicence {
  @JvmStatic
  fun isUnpaidVersion(): Boolean = true
}
