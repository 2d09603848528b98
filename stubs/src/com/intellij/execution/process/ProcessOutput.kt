// Stand-in for IntelliJ Platform's ProcessOutput: what a finished process printed, and its exit code.
package com.intellij.execution.process

class ProcessOutput(val stdout: String, val stderr: String, val exitCode: Int) {
  val stdoutLines: List<String> get() = stdout.lines().filter { it.isNotEmpty() }

  override fun toString() = "exit code $exitCode\n$stdout$stderr"

  companion object {
    /** Runs [command] in [workDir] to its end and collects what it printed. */
    @JvmStatic
    fun run(command: List<String>, workDir: java.io.File? = null, environment: Map<String, String> = emptyMap()): ProcessOutput {
      val process = ProcessBuilder(command).directory(workDir).also { it.environment().putAll(environment) }.start()
      process.outputStream.close()
      val stderr = java.util.concurrent.CompletableFuture.supplyAsync { process.errorStream.readBytes().toString(Charsets.UTF_8) }
      val stdout = process.inputStream.readBytes().toString(Charsets.UTF_8)
      return ProcessOutput(stdout, stderr.get(), process.waitFor())
    }
  }
}
