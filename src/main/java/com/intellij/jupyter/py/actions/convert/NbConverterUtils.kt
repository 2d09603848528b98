/*
 * Exports a notebook file to another format by running nbconvert as a module with the file's
 * Python SDK. findSdk resolves that SDK, and execNbConvertExportCode suspends while the run
 * happens on the IO dispatcher.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.sdk.PythonExecuteUtils
import com.jetbrains.python.sdk.PythonSdkType
import com.jetbrains.python.sdk.PythonSdkUtil
import com.jetbrains.python.sdk.getPythonSdk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NbConverterUtils {
    suspend fun execNbConvertExportCode(project: Project, file: VirtualFile, format: String) {
        val sdk = findSdk(file, project) ?: error("Cannot find sdk for ${file.path}")

        withContext(Dispatchers.IO) {
            if (sdk.sdkType !is PythonSdkType) {
                error("SDK ${sdk.sdkType} is not python")
            }

            val out = PythonExecuteUtils.executePyModuleScript(
                project,
                sdk,
                "nbconvert",
                listOf("--to", format, file.path)
            )

            // A non-zero exit code becomes JupyterNbConvertOperationException, which carries the
            // process output; a zero exit returns with no value.
            if (out.exitCode != 0) {
                throw JupyterNbConvertOperationException(out)
            }
        }
    }

    internal fun findSdk(virtualFile: VirtualFile, project: Project): Sdk? {
        val module = ModuleUtil.findModuleForFile(virtualFile, project)
        var sdk = PythonSdkUtil.findPythonSdk(module)
        // If the module lookup yields no SDK, the project-level SDK is used instead; if that is
        // also missing, the result is null and execNbConvertExportCode raises an error.
        if (sdk == null) {
            sdk = project.getPythonSdk()
        }
        return sdk
    }
}
