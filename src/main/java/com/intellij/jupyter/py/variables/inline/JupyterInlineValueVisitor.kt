/*
 * Walks a notebook's Python PSI and shows one inlay after the end of each line. The inlay lists
 * each name on that line that has a value in the frame and whose scope owner matches the frame's.
 * Names gather per line in namesByLine. Each new name replaces the line's inlay in inlaysByLine
 * with one rendered for the whole list. Nothing is added while the session is not alive.
 */
package com.intellij.jupyter.py.variables.inline

import com.intellij.jupyter.core.jupyter.debugger.common.JupyterInlineDebugRenderer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiElement
import com.jetbrains.python.codeInsight.dataflow.scope.ScopeUtil
import com.jetbrains.python.psi.PyRecursiveElementVisitor
import com.jetbrains.python.psi.PyReferenceExpression
import com.jetbrains.python.psi.PyTargetExpression

/**
 * Visits a notebook's Python PSI and shows, after the end of each line, the values of the names on it that [frameValues] has,
 * each name once per line.
 */
class JupyterInlineValueVisitor(
  private val editor: Editor,
  private val frameValues: JupyterFrameValues,
  private val session: JupyterNotebookSession,
) : PyRecursiveElementVisitor() {
  private val namesByLine = HashMap<Int, MutableList<String>>()
  private val inlaysByLine = HashMap<Int, Inlay<*>>()

  override fun visitPyReferenceExpression(node: PyReferenceExpression) {
    addValue(node, node.name)
    super.visitPyReferenceExpression(node)
  }

  override fun visitPyTargetExpression(node: PyTargetExpression) {
    addValue(node, node.name)
    super.visitPyTargetExpression(node)
  }

  private fun addValue(element: PsiElement, name: String) {
    if (!session.isAlive || ScopeUtil.getScopeOwner(element) != frameValues.scopeOwner) return
    if (frameValues[name] == null) return
    val line = editor.document.getLineNumber(element.textOffset)
    val names = namesByLine.getOrPut(line) { mutableListOf() }
    if (name in names) return
    names += name
    // The earlier inlay is disposed before a new one is added, so a line keeps one inlay; x then y
    // on a line ends as one inlay showing x and y.
    inlaysByLine.remove(line)?.let { Disposer.dispose(it) }
    val renderer = JupyterInlineDebugRenderer(names.map { it to (frameValues[it]?.value ?: "") })
    editor.inlayModel.addAfterLineEndElement(editor.document.getLineEndOffset(line), true, renderer)?.let { inlaysByLine[line] = it }
  }
}
