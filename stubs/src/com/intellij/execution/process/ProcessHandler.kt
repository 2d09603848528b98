// Stand-in for IntelliJ Platform's process handlers: a process whose output goes to listeners, destroyed or detached.
package com.intellij.execution.process

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

class ProcessEvent(val processHandler: ProcessHandler, val text: String? = null, val exitCode: Int = 0)

interface ProcessListener {
  fun startNotified(event: ProcessEvent) {}
  fun processTerminated(event: ProcessEvent) {}
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
}

object ProcessOutputTypes {
  @JvmField val STDOUT = Key.create<Any>("stdout")
  @JvmField val STDERR = Key.create<Any>("stderr")
  @JvmField val SYSTEM = Key.create<Any>("system")
}

abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()

  @Volatile
  var isProcessTerminated: Boolean = false
    private set

  fun addProcessListener(listener: ProcessListener) {
    listeners += listener
  }

  open fun startNotify() = listeners.forEach { it.startNotified(ProcessEvent(this)) }

  /**
   * Both are left to subclasses here; the platform's ProcessHandler implements them itself,
   * notifying listeners and calling destroyProcessImpl or detachProcessImpl.
   */
  abstract fun destroyProcess()
  abstract fun detachProcess()

  fun notifyTextAvailable(text: String, outputType: Key<*>) = listeners.forEach { it.onTextAvailable(ProcessEvent(this, text), outputType) }

  protected fun notifyProcessTerminated(exitCode: Int) {
    isProcessTerminated = true
    listeners.forEach { it.processTerminated(ProcessEvent(this, exitCode = exitCode)) }
  }
}

object ProcessTerminatedListener {
  /** Writes the exit code to the process's console when it ends. */
  @JvmStatic
  fun attach(handler: ProcessHandler, project: Project?) = handler.addProcessListener(object : ProcessListener {
    override fun processTerminated(event: ProcessEvent) =
      handler.notifyTextAvailable("\nProcess finished with exit code ${event.exitCode}\n", ProcessOutputTypes.SYSTEM)
  })
}
