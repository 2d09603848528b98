package com.intellij.jupyter.py.actions.convert

import com.intellij.openapi.fileEditor.FileDocumentManager
import kotlinx.coroutines.CoroutineScope

// Saves the open documents, so that nbconvert reads the notebook as it is edited.
internal class ConvertJupyterByNbConverterActionActionPerformedClosure1x1x1 : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Every open document is saved, not only this notebook. Without this, unsaved cells would be
    // missing from the export.
    FileDocumentManager.getInstance().saveAllDocuments()
  }
}
