// Stand-in for the Jupyter core plug-in's error output of a cell.
package com.intellij.jupyter.core.jupyter.nbformat

data class JupyterErrorOutput(val ename: String, val evalue: String, val traceback: List<String>)
