// Stand-in for IntelliJ Platform's editor models: inlays after line ends, the caret, scrolling, settings, colors, and mouse events.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import java.util.concurrent.CopyOnWriteArrayList

interface EditorCustomElementRenderer {
  /** What the inlay shows. */
  fun text(): String
}

/**
 * The offset is fixed when the inlay is made and does not move with later edits, whereas the
 * platform's inlays follow the text they are attached to.
 */
class Inlay<T : EditorCustomElementRenderer> internal constructor(private val model: InlayModel, val offset: Int, val renderer: T) : Disposable {
  override fun dispose() = model.remove(this)
}

class InlayModel {
  private val inlays = CopyOnWriteArrayList<Inlay<*>>()

  fun <T : EditorCustomElementRenderer> addAfterLineEndElement(offset: Int, relatesToPrecedingText: Boolean, renderer: T): Inlay<T> =
    Inlay(this, offset, renderer).also { inlays += it }

  fun <T> getAfterLineEndElementsInRange(startOffset: Int, endOffset: Int, type: Class<T>): List<Inlay<*>> =
    inlays.filter { it.offset in startOffset..endOffset && type.isInstance(it.renderer) }

  internal fun remove(inlay: Inlay<*>) { inlays -= inlay }
}

data class LogicalPosition(val line: Int, val column: Int)

class Caret internal constructor(val logicalPosition: LogicalPosition)


class CaretModel internal constructor(private val editor: Editor) {
  private val listeners = CopyOnWriteArrayList<CaretListener>()

  var offset: Int = 0
    private set

  fun moveToOffset(offset: Int) {
    this.offset = offset
    val line = editor.document.getLineNumber(offset)
    listeners.forEach { it.caretPositionChanged(CaretEvent(Caret(LogicalPosition(line, offset - editor.document.getLineStartOffset(line))))) }
  }

  fun addCaretListener(listener: CaretListener, parentDisposable: Disposable) {
    listeners += listener
    Disposer.register(parentDisposable) { listeners -= listener }
  }

  fun removeCaretListener(listener: CaretListener) { listeners -= listener }
}

enum class ScrollType { CENTER, CENTER_UP, MAKE_VISIBLE, RELATIVE }

class ScrollingModel {
  /**
   * Does nothing here, whereas the platform scrolls the editor to the position.
   */
  fun scrollTo(position: LogicalPosition, scrollType: ScrollType) {}
}

class EditorSettings {
  var isLineMarkerAreaShown = true
  var isLineNumbersShown = true
  var isAdditionalPageAtBottom = false
  var isUseSoftWraps = false
}

enum class EditorKind { MAIN_EDITOR, DIFF, CONSOLE }


class EditorFactory private constructor() {
  /** The open editors of [document]. */
  fun getEditors(document: Document): Array<Editor> =
    com.intellij.openapi.project.ProjectManager.getInstance().openProjects.flatMap { project ->
      com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project).allEditors.mapNotNull { (it as? com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor)?.editor }
    }.filter { it.document === document }.toTypedArray()

  companion object {
    private val instance = EditorFactory()

    @JvmStatic
    fun getInstance(): EditorFactory = instance
  }
}
