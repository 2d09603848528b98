// Stand-in for the Jupyter core plug-in's listener of a notebook's kernel variables.
package com.intellij.jupyter.core.jupyter.editor.completion

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import com.intellij.xdebugger.frame.XValueChildrenList

interface JupyterRuntimeProcessListener {
  fun notebookSessionEnvironmentUpdated(virtualFile: VirtualFile, values: XValueChildrenList?) {}

  companion object {
    @JvmField
    val TOPIC: Topic<JupyterRuntimeProcessListener> = Topic("Jupyter runtime", JupyterRuntimeProcessListener::class.java)
  }
}
