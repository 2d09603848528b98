// Stand-in for the Jupyter core plug-in's authentication parameters.
package com.intellij.jupyter.core.jupyter.connections.auth

interface JupyterAuthParams
