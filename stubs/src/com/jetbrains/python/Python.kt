// Stand-in for the Python plug-in's language and file type.
package com.jetbrains.python

import com.intellij.icons.NamedIcon
import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType
import javax.swing.Icon

class PythonLanguage private constructor() : Language("Python") {
  companion object {
    @JvmField
    val INSTANCE: PythonLanguage = PythonLanguage()

    @JvmStatic
    fun getInstance(): PythonLanguage = INSTANCE
  }
}

class PythonFileType private constructor() : LanguageFileType(PythonLanguage.INSTANCE) {
  override val name = "Python"
  override val defaultExtension = "py"
  override val icon: Icon = NamedIcon("Python")

  companion object {
    @JvmField
    val INSTANCE: PythonFileType = PythonFileType()
  }
}
