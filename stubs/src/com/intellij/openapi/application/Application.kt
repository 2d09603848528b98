// Stand-in for IntelliJ Platform's Application: the application services and bus, the EDT and read/write actions.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.EventQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext

class Application internal constructor() : ComponentManagerImpl(Service.Level.APP, null) {
  internal val openProjects = CopyOnWriteArrayList<Project>()

  override fun childComponents(): List<ComponentManagerImpl> = openProjects

  /** The stand-in runs the plug-in as in the IDE, in tests too. */
  val isUnitTestMode: Boolean get() = false

  val isDispatchThread: Boolean get() = EventQueue.isDispatchThread()

  fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)

  /**
   * The modality state is ignored; the platform holds the runnable back until that modality allows
   * it.
   */
  fun invokeLater(runnable: Runnable, state: ModalityState) = EventQueue.invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) = if (isDispatchThread) runnable.run() else EventQueue.invokeAndWait(runnable)

  /**
   * Runs with no read lock taken, unlike the platform's read action.
   */
  fun runReadAction(runnable: Runnable) = runnable.run()

  fun assertReadAccessAllowed() {}

  /** Whether a coroutine of the application or its projects is still running. */
  fun hasBackgroundWork(): Boolean {
    fun busy(job: kotlinx.coroutines.Job): Boolean = (job !is kotlinx.coroutines.CompletableJob && job.isActive) || job.children.any(::busy)
    return busy(coroutineScope.coroutineContext[kotlinx.coroutines.Job]!!)
  }

  /** Waits while background work runs; on the EDT, events go on being dispatched meanwhile. */
  fun waitForBackgroundWork() {
    val done = { !hasBackgroundWork() }
    if (!isDispatchThread) {
      while (!done()) Thread.sleep(20)
      return
    }
    val loop = java.awt.Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
    Thread { while (!done()) Thread.sleep(20); loop.exit() }.start()
    loop.enter()
  }

  fun assertIsNonDispatchThread() = check(!isDispatchThread) { "Must not be called on the EDT" }
}

object ApplicationManager {
  private val app by lazy { Application() }

  @JvmStatic
  fun getApplication(): Application = app
}

class ModalityState private constructor() {
  companion object {
    private val DEFAULT = ModalityState()

    @JvmStatic
    fun defaultModalityState(): ModalityState = DEFAULT

    @JvmStatic
    fun any(): ModalityState = DEFAULT
  }
}

private object EdtDispatcher : CoroutineDispatcher() {
  override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
  override fun toString() = "EDT"
}

/** The Swing event dispatch thread. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher


suspend fun <T> readAction(action: () -> T): T = action()

suspend fun <T> edtWriteAction(action: () -> T): T = withContext(Dispatchers.EDT) { action() }

fun <T> writeIntentReadAction(action: () -> T): T = action()

/**
 * Runs on the calling thread with no lock, whereas the platform takes the write lock and requires
 * the EDT.
 */
fun <T> runWriteAction(action: () -> T): T = action()

fun invokeLater(state: ModalityState? = null, action: () -> Unit) = EventQueue.invokeLater(action)

fun <T> invokeAndWaitIfNeeded(state: ModalityState? = null, action: () -> T): T {
  if (EventQueue.isDispatchThread()) return action()
  var result: Result<T>? = null
  EventQueue.invokeAndWait { result = runCatching(action) }
  return result!!.getOrThrow()
}
