// Stand-in for the Jupyter core plug-in's helpers of actions and editors.
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import java.awt.Component

fun AnActionEvent.getNotebookFile(): BackedNotebookVirtualFile? = getData(CommonDataKeys.VIRTUAL_FILE)?.let { BackedNotebookVirtualFile.takeIfBacked(it) }

fun AnActionEvent.getContextComponent(): Component? = getData(PlatformDataKeys.CONTEXT_COMPONENT)
