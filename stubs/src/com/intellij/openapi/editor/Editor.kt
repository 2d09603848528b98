// Stand-in for IntelliJ Platform's editors: a document of a file in a project.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile

interface Editor : UserDataHolder {
  val project: Project?
  val document: Document
}
