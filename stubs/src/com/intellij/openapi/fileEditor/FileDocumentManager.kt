// Stand-in for IntelliJ Platform's FileDocumentManager: one document per file, its text from the file type, saved back to disk.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager private constructor() {
  /**
   * Documents stay here for as long as the manager lives, whereas the platform holds them only
   * weakly.
   */
  private val documents = ConcurrentHashMap<VirtualFile, Document>()
  private val savedStamps = ConcurrentHashMap<Document, Long>()

  fun getDocument(file: VirtualFile): Document? {
    if (file.isDirectory || !file.isValid) return null
    return documents.computeIfAbsent(file) { DocumentImpl(LoadTextUtil.loadText(it)).also { d -> savedStamps[d] = d.modificationStamp } }
  }

  fun getCachedDocument(file: VirtualFile): Document? = documents[file]

  fun getFile(document: Document): VirtualFile? = documents.entries.find { it.value === document }?.key

  fun saveDocument(document: Document) {
    val file = getFile(document) ?: return
    if (savedStamps[document] == document.modificationStamp) return
    file.setBinaryContent(file.fileType.saveText(document.charsSequence, file.contentsToByteArray()))
    savedStamps[document] = document.modificationStamp
  }

  fun saveAllDocuments() = documents.values.forEach { saveDocument(it) }

  companion object {
    private val instance = FileDocumentManager()

    @JvmStatic
    fun getInstance(): FileDocumentManager = instance
  }
}
