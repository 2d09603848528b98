// Stand-in for the Jupyter core plug-in's usage statistics of features: records nothing.
package com.intellij.jupyter.core.fus

enum class JupyterInstallSource { RUN_DIALOG }

object JupyterFeaturesCollector {
  fun jupyterPackageInstallResult(source: JupyterInstallSource, success: Boolean) {}
}
