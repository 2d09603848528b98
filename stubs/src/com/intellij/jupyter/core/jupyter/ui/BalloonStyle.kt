// Stand-in for the Jupyter core plug-in's balloon styles.
package com.intellij.jupyter.core.jupyter.ui

enum class BalloonStyle { INFO, WARNING, ERROR }
