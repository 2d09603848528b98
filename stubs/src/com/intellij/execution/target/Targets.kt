// Stand-in for IntelliJ Platform's execution targets: the local machine, and command lines built for it.
package com.intellij.execution.target

import com.intellij.openapi.progress.ProgressIndicator
import java.io.File

class TargetedCommandLine(val exePath: String, val parameters: List<String>, val environment: Map<String, String>, val workingDirectory: String?) {
  override fun toString() = (listOf(exePath) + parameters).joinToString(" ")
}

/**
 * Parameters, variables and paths are plain strings here, where the platform's builder takes
 * TargetValue objects that resolve once the target environment is prepared.
 */
class TargetedCommandLineBuilder(val request: TargetEnvironmentRequest) {
  private var exePath = ""
  private val parameters = mutableListOf<String>()
  private val environment = LinkedHashMap<String, String>()
  private var workingDirectory: String? = null

  fun setExePath(path: String) { exePath = path }
  fun addParameter(parameter: String) { parameters += parameter }
  fun addParameters(vararg parameters: String) { this.parameters += parameters }
  fun addParameters(parameters: List<String>) { this.parameters += parameters }
  fun addEnvironmentVariable(name: String, value: String) { environment[name] = value }
  fun setWorkingDirectory(path: String) { workingDirectory = path }
  fun build(): TargetedCommandLine = TargetedCommandLine(exePath, parameters.toList(), environment.toMap(), workingDirectory)
}

interface TargetEnvironmentRequest {
  fun prepareEnvironment(indicator: ProgressIndicator): TargetEnvironment
}

interface TargetEnvironment {
  fun createProcess(commandLine: TargetedCommandLine, indicator: ProgressIndicator): Process
}

class LocalTargetEnvironmentRequest : TargetEnvironmentRequest {
  override fun prepareEnvironment(indicator: ProgressIndicator): TargetEnvironment = object : TargetEnvironment {
    override fun createProcess(commandLine: TargetedCommandLine, indicator: ProgressIndicator): Process =
      ProcessBuilder(listOf(commandLine.exePath) + commandLine.parameters)
        .directory(commandLine.workingDirectory?.let { File(it) })
        .also { it.environment().putAll(commandLine.environment) }
        .start()
  }
}
