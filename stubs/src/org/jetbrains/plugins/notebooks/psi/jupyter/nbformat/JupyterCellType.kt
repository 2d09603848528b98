// Stand-in for the Jupyter core plug-in's cell types.
package org.jetbrains.plugins.notebooks.psi.jupyter.nbformat

enum class JupyterCellType { CODE, MARKDOWN, RAW, DATA_INPUT, SQL }
