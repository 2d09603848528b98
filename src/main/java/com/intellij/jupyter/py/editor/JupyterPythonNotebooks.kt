package com.intellij.jupyter.py.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.py.psi.JupyterPyDialect

/** Whether the notebook's kernel runs Python. */
val BackedNotebookVirtualFile.isPythonNotebook: Boolean get() = notebookOrNull?.language == JupyterPyDialect
