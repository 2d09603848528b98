// Stand-in for the Jupyter core plug-in's handler of a managed server process: runs the command line and reads the URL,
// token and root folder that the server prints; the launcher waits for them, and servers still running at exit are stopped.
package com.intellij.jupyter.core.jupyter.connections.managed

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Key
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import java.io.InputStream
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class JupyterManagedServerProcessHandler(
  private val environment: TargetEnvironment,
  val commandLine: TargetedCommandLine,
  private val indicator: ProgressIndicator,
  private val onInit: (JupyterManagedServerProcessHandler) -> Unit,
  private val onTerminated: (JupyterManagedServerProcessHandler, Int, Boolean) -> Unit,
  private val onError: (Exception, JupyterManagedServerProcessHandler) -> Unit,
) : ProcessHandler() {
  @Volatile var location: URI? = null; private set
  @Volatile var serverPath: String? = null; private set
  @Volatile var token: String? = null; private set
  private val errorData = StringBuffer()
  private val settled = CompletableDeferred<Unit>()
  private var process: Process? = null
  private var waiter: Thread? = null
  @Volatile private var destroyed = false
  @Volatile private var detached = false

  fun collectErrorData(): String = errorData.toString()

  override fun startNotify() {
    super.startNotify()
    val process = try {
      environment.createProcess(commandLine, indicator)
    }
    catch (e: Exception) {
      return onError(e, this)
    }
    this.process = process
    running += process
    NotebookDisposable.forApp.launch { settled.await() }
    val stdout = thread(isDaemon = true) { read(process.inputStream, ProcessOutputTypes.STDOUT) }
    waiter = thread(isDaemon = true) {
      read(process.errorStream, ProcessOutputTypes.STDERR)
      stdout.join()
      val exitCode = process.waitFor()
      running -= process
      if (!detached) terminated(exitCode)
    }
  }

  // Destroying the process closes its streams: reading ends there.
  private fun read(stream: InputStream, type: Key<*>) = runCatching { stream.bufferedReader().forEachLine { line -> readLine(line, type) } }

  private fun readLine(line: String, type: Key<*>) {
    if (type == ProcessOutputTypes.STDERR) errorData.append(line).append('\n')
    if (!detached) notifyTextAvailable(line + "\n", type)
    if (location == null) Regex("""https?://\S+""").find(line)?.value?.let { parseUrl(it) }
    Regex("Serving notebooks from local directory: (.+)").find(line)?.let { serverPath = it.groupValues[1].trim() }
    if (location != null && serverPath != null && !settled.isCompleted) {
      onInit(this)
      settled.complete(Unit)
    }
  }

  private fun parseUrl(url: String) {
    val uri = URI(url)
    token = uri.query?.split('&')?.find { it.startsWith("token=") }?.removePrefix("token=")?.takeIf { it.isNotEmpty() && it != "..." }
    location = URI(uri.scheme, null, uri.host, uri.port, uri.path.ifEmpty { "/" }, null, null)
  }

  private fun terminated(exitCode: Int) {
    onTerminated(this, exitCode, destroyed)
    settled.complete(Unit)
    notifyProcessTerminated(exitCode)
  }

  override fun destroyProcess() {
    destroyed = true
    process?.destroy()
    waiter?.join(10_000)
  }

  override fun detachProcess() {
    detached = true
    process?.let { running -= it }
    terminated(0)
  }

  companion object {
    private val running = ConcurrentHashMap.newKeySet<Process>()

    init {
      Runtime.getRuntime().addShutdownHook(Thread { running.forEach { it.destroy() } })
    }
  }
}
