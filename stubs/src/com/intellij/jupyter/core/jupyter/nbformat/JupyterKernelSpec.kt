// Stand-in for the Jupyter core plug-in's kernel spec: a kernel's name, display name and language, and its metadata.
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.ObjectNode

data class JupyterKernelSpec(val name: String, val displayName: String, val language: String, val metadata: ObjectNode? = null)
