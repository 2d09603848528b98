/*
 * Adds a new-file action that creates a Jupyter notebook from a template, offering a single kind
 * in the creation dialog. When the file is created, createTemplateValues picks a kernel spec for
 * the target directory and passes its display name, language and name to the template as
 * variables, alongside the default properties. The update step lets the shared Jupyter
 * presentation modifier adjust how the action appears.
 */
package com.intellij.jupyter.py.actions

import com.intellij.ide.actions.CreateFileFromTemplateAction
import com.intellij.ide.actions.CreateFileFromTemplateDialog
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.actions.createFileFromTemplateWithProperties
import com.intellij.jupyter.core.jupyter.editor.actions.JupyterActionPresentationModifier
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile

/**
 * Creates a Jupyter Notebook file from the "Jupyter Notebook" template,
 * filling in the kernel spec that suits the target directory best.
 */
class NewJupyterNotebookAction : CreateFileFromTemplateAction(), DumbAware {

  companion object {
    private val LOG: Logger = Logger.getInstance(NewJupyterNotebookAction::class.java)

    /**
     * Template variable keys: the template text must use these exact names for the kernel values
     * to be filled in.
     */
    private const val VAR_KERNEL_SPEC_DISPLAY_NAME = "KERNEL_SPEC_DISPLAY_NAME"
    private const val VAR_KERNEL_SPEC_LANGUAGE = "KERNEL_SPEC_LANGUAGE"
    private const val VAR_KERNEL_SPEC_NAME = "KERNEL_SPEC_NAME"

    fun createTemplateValues(dir: PsiDirectory?): Map<String, String> {
      // A null directory, a directory without a virtual file, or a null result anywhere in this
      // chain falls back to the Python 3 kernel spec.
      val kernelSpec = dir?.virtualFile?.let { getMostSuitableKernelSpec(it, dir.project) }
                       ?: getPython3KernelSpec()

      return mapOf(
        VAR_KERNEL_SPEC_DISPLAY_NAME to kernelSpec.displayName,
        VAR_KERNEL_SPEC_LANGUAGE to kernelSpec.language,
        VAR_KERNEL_SPEC_NAME to kernelSpec.name
      )
    }
  }

  override fun buildDialog(project: Project, directory: PsiDirectory, builder: CreateFileFromTemplateDialog.Builder) {
    // The third argument of addKind is the name used to look up the file template, so it must
    // match the registered template.
    builder
      .setTitle(JupyterBundle.message("Jupyter.action.create.notebook.dialog.title"))
      .addKind(JupyterBundle.message("Jupyter.action.create.notebook.dialog.kind"), JupyterFileType.icon, "Jupyter Notebook")
  }

  override fun getActionName(directory: PsiDirectory, newName: String, templateName: String): String {
    return JupyterBundle.message("Jupyter.action.create.notebook.name", templateName)
  }

  public override fun createFileFromTemplate(name: String, template: FileTemplate, dir: PsiDirectory): PsiFile? {
    // The kernel variables are computed for the chosen directory at creation time, not when the
    // dialog opens.
    val templateValues = createTemplateValues(dir)

    return createFileFromTemplateWithProperties(
      name, template, dir,
      getDefaultTemplateProperty(),
      templateValues,
      LOG
    )
  }

  override fun update(e: AnActionEvent) {
    // Runs after the base update so the modifier sees, and can override, the presentation the base
    // class set.
    super.update(e)
    JupyterActionPresentationModifier.modifyPresentationIfRequired(this, e)
  }
}
