// Stand-in for the Jupyter core plug-in's URL utilities.
package com.intellij.jupyter.core.jupyter.utils

import java.net.URL

object JupyterUrlUtils {
  @JvmStatic
  fun convertToUrlObject(url: String): URL = URL(url)
}
