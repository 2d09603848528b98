// Stand-in for the Jupyter core plug-in's node of a remote server in the project view.
package com.intellij.jupyter.core.jupyter.remote.projectView.node

import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.pom.Navigatable

class JupyterRemoteServerNode(val remotePath: JupyterRemotePath) : Navigatable
