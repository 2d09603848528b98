package com.intellij.jupyter.py.actions

import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.py.actions.convert.NbConverterUtils
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.sdk.PythonExecuteUtils

private const val PYTHON_LANGUAGE = "python"
private const val PYTHON3_KERNEL = "python3"

/**
 * The Python kernel spec that the interpreter of [virtualFile]'s module (or the project's) lists: the one that runs this interpreter,
 * else "python3", else any; null when there is no interpreter or it lists no Python kernel.
 */
fun getMostSuitableKernelSpec(virtualFile: VirtualFile, project: Project): JupyterKernelSpec? {
  val sdk = NbConverterUtils.findSdk(virtualFile, project) ?: return null
  // Runs `python -m jupyter_client.kernelspecapp list --json` with this interpreter, so only the
  // kernels that this interpreter's Jupyter can see are listed.
  val output = PythonExecuteUtils.executePyModuleScript(project, sdk, "jupyter_client.kernelspecapp", listOf("list", "--json"))
  if (output.exitCode != 0) return null
  // Output that is not JSON, or JSON without "kernelspecs", gives null rather than an exception.
  val kernelSpecs = runCatching { jackson.readTree(output.stdout)["kernelspecs"] }.getOrNull() ?: return null
  val (name, spec) = kernelSpecs.properties()
                       .map { it.key to it.value["spec"] }
                       .filter { (_, spec) -> spec?.get("language")?.asText() == PYTHON_LANGUAGE }
                       .minByOrNull { (name, spec) ->
                         when {
                           // Rank 0 goes to a kernel whose first argv is this interpreter's
                           // executable. The lowest rank wins, and among equal ranks the first
                           // listed kernel is kept.
                           spec["argv"]?.get(0)?.asText() == sdk.homePath -> 0
                           name == PYTHON3_KERNEL -> 1
                           else -> 2
                         }
                       } ?: return null
  // When there is no display_name, the kernel's name is shown instead.
  return JupyterKernelSpec(name, spec["display_name"]?.asText() ?: name, PYTHON_LANGUAGE)
}

fun getPython3KernelSpec(): JupyterKernelSpec = JupyterKernelSpec(PYTHON3_KERNEL, "Python 3 (ipykernel)", PYTHON_LANGUAGE)
