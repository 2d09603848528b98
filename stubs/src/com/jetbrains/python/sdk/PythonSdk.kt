// Stand-in for the Python plug-in's SDK: one interpreter, from -Dpython.sdk=PATH (default /usr/bin/python3; empty: no SDK), run for real.
package com.jetbrains.python.sdk

import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.SdkTypeId
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.util.messages.Topic
import java.io.File

class PythonSdkType private constructor() : SdkTypeId {
  override val name = "Python SDK"

  companion object {
    private val instance = PythonSdkType()

    @JvmStatic
    fun getInstance(): PythonSdkType = instance

    /** The interpreter of the setting -Dpython.sdk, or null when the setting is empty. */
    @JvmStatic
    fun sdkFromSetting(): Sdk? = System.getProperty("python.sdk", "/usr/bin/python3").ifBlank { null }?.let { PythonSdk(it) }
  }
}

class PythonSdk(override val homePath: String) : Sdk {
  override val sdkType: SdkTypeId get() = PythonSdkType.getInstance()

  /** "Python 3.11.2", as the interpreter prints it. */
  override val versionString: String? by lazy { run(listOf("--version")).stdout.trim().ifEmpty { null } }
  override val name: String get() = "${versionString ?: "Python"} ($homePath)"

  /** Runs the interpreter with [args] in [workDir]. */
  fun run(args: List<String>, workDir: File? = null): ProcessOutput = ProcessOutput.run(listOf(homePath) + args, workDir)

  override fun equals(other: Any?) = other is PythonSdk && other.homePath == homePath
  override fun hashCode() = homePath.hashCode()
  override fun toString() = name
}

object PythonSdkUtil {
  @JvmStatic
  fun findPythonSdk(module: Module?): Sdk? = module?.sdk?.takeIf { it.sdkType is PythonSdkType }
}

fun Project.getPythonSdk(): Sdk? = ProjectRootManager.getInstance(this).projectSdk?.takeIf { it.sdkType is PythonSdkType }

fun Module.getPythonSdk(): Sdk? = PythonSdkUtil.findPythonSdk(this)

@get:JvmName("pythonSdkOf")
val Project.pythonSdk: Sdk? get() = getPythonSdk()

@get:JvmName("pythonSdkOf")
val Module.pythonSdk: Sdk? get() = getPythonSdk()

object PythonExecuteUtils {
  /** Runs `python -m [module] [args]` with the SDK's interpreter in the project's folder. */
  @JvmStatic
  fun executePyModuleScript(project: Project, sdk: Sdk, module: String, args: List<String>): ProcessOutput =
    ProcessOutput.run(listOf(sdk.homePath ?: error("No interpreter for $sdk"), "-m", module) + args, project.basePath?.let { File(it) })
}

fun Editor.getPythonSdk(): Sdk? {
  val project = project ?: return null
  return (this as? EditorEx)?.virtualFile?.let { ModuleUtil.findModuleForFile(it, project) }?.getPythonSdk()
}

interface PySdkListener {
  fun moduleSdkUpdated(module: Module, sdk: Sdk?) {}

  companion object {
    @JvmField
    val TOPIC: Topic<PySdkListener> = Topic("Python SDK changes", PySdkListener::class.java)
  }
}

object PySdkPopupFactory {
  /** The popup that asks for the module's interpreter. */
  @JvmStatic
  fun createAndShow(module: Module) = println("[popup] Configure a Python interpreter for ${module.name}")
}
