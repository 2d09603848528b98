// Stand-in for the Python plug-in's package manager: the interpreter's installed distributions (importlib.metadata), pip to install.
package com.jetbrains.python.packaging.management

import com.intellij.execution.process.ProcessOutput
import com.intellij.jupyter.core.jackson
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

data class PythonPackage(val name: String, val version: String)

class PythonPackageManager private constructor(private val sdk: Sdk) {
  @Volatile
  var installedPackages: List<PythonPackage> = emptyList()
    private set

  suspend fun reloadPackages(): Result<List<PythonPackage>> = withContext(Dispatchers.IO) {
    runCatching {
      val output = python("-c", "import importlib.metadata as m, json; print(json.dumps({d.metadata['Name']: d.version for d in m.distributions()}))")
      check(output.exitCode == 0) { output.stderr }
      jackson.readTree(output.stdout).properties().map { PythonPackage(normalize(it.key), it.value.asText()) }.also { installedPackages = it }
    }
  }

  /** Runs `python -m pip install [args]`; a failure carries what pip printed. */
  suspend fun pipInstall(vararg args: String): Result<Unit> = withContext(Dispatchers.IO) {
    val output = python("-m", "pip", "install", *args)
    reloadPackages()
    if (output.exitCode == 0) Result.success(Unit)
    else Result.failure(IllegalStateException("pip install ${args.joinToString(" ")} failed: ${output.stderr.lines().let { lines -> lines.find { it.contains("error", true) } ?: lines.last() }}"))
  }

  private fun python(vararg args: String) = ProcessOutput.run(listOf(sdk.homePath ?: error("No interpreter for $sdk")) + args)

  companion object {
    private val managers = ConcurrentHashMap<String, PythonPackageManager>()

    fun normalize(name: String): String = name.lowercase().replace(Regex("[-_.]+"), "-")

    // The project is ignored and one manager is shared per interpreter path, or per SDK name when
    // there is none, unlike the Python plug-in, which keeps its managers per project.
    @JvmStatic
    fun forSdk(project: Project, sdk: Sdk): PythonPackageManager = managers.computeIfAbsent(sdk.homePath ?: sdk.name) { PythonPackageManager(sdk) }
  }
}
