// Stand-in for IntelliJ Platform's file types: by extension; a language file type may convert its bytes to a document's text and back.
package com.intellij.openapi.fileTypes

import com.intellij.icons.AllIcons
import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.jetbrains.python.PythonFileType
import javax.swing.Icon

interface FileType {
  val name: String
  val defaultExtension: String
  val icon: Icon

  /** The text of a document of this type, from the file's bytes. */
  fun loadText(bytes: ByteArray): CharSequence = String(bytes, Charsets.UTF_8)

  /** The file's bytes for a document's text; [old] is the file's current content. */
  fun saveText(text: CharSequence, old: ByteArray): ByteArray = text.toString().toByteArray()
}

abstract class LanguageFileType protected constructor(val language: Language) : FileType

object PlainTextFileType : FileType {
  override val name = "PLAIN_TEXT"
  override val defaultExtension = "txt"
  override val icon: Icon = AllIcons.FileTypes.Text
}

class FileTypeManager private constructor() {
  private val known: List<FileType> get() = listOf(JupyterFileType, PythonFileType.INSTANCE, PlainTextFileType)

  /**
   * Unknown extensions give plain text here; the platform gives its unknown file type.
   */
  fun getFileTypeByExtension(extension: String): FileType = known.find { it.defaultExtension == extension } ?: PlainTextFileType

  val registeredFileTypes: Array<FileType> get() = known.toTypedArray()

  companion object {
    private val instance = FileTypeManager()

    @JvmStatic
    fun getInstance(): FileTypeManager = instance
  }
}
