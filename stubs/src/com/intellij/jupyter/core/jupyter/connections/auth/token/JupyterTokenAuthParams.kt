// Stand-in for the Jupyter core plug-in's token authentication: the token is sent as "Authorization: token T".
package com.intellij.jupyter.core.jupyter.connections.auth.token

import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthParams

data class JupyterTokenAuthParams(val token: String?) : JupyterAuthParams
