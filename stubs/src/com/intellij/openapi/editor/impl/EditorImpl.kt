// Stand-in for IntelliJ Platform's editor implementation: holds the document, its file and project.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile

open class EditorImpl(override val document: Document, override val project: Project?, override val virtualFile: VirtualFile?) : UserDataHolderBase(), EditorEx
