package com.intellij.jupyter.py.actions.convert

import com.intellij.jupyter.py.utils.JupyterPyBundle

/**
 * The nbconvert export formats (`--to`) that the plug-in offers, in menu order.
 */
object NbConvertExportFormats {
  val formats: List<String> = listOf("html", "markdown", "pdf", "latex", "rst", "asciidoc", "slides", "script")

  /**
   * Every format needs the bundle key export.format.<format>, for example export.format.pdf.
   */
  fun getTitle(format: String): String = JupyterPyBundle.message("export.format.$format")
}
