/*
 * Application-level service that keeps at most one server execution per managed-server key, with
 * the key-to-execution map and a disposed flag reachable only inside a synchronized critical
 * section. startManagedServer reuses an unfinished execution or registers a new one and starts it
 * in the background, while stopOrDetach first removes the entry and then hands the stop or detach
 * to the execution itself. Listeners subscribed at construction react to a module's SDK change by
 * asking the user whether to stop or keep the server, and react to removal or update of a
 * connection config by passing the matching key to background work. After dispose the map is empty
 * and startManagedServer fails its check.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.listeners.JupyterConnectionSettingsListener
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.notebooks.core.SynchronizedCriticalSection
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.ui.Messages
import com.jetbrains.python.sdk.PySdkListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

@Service(Service.Level.APP)
class OldJupyterServerServiceImpl : JupyterManagedServerService, Disposable {
  private val criticalSection = SynchronizedCriticalSection(OldJupyterServerServiceImplCriticalSectionClosure())

  init {
    // The connection is tied to this service's lifetime, so both subscriptions end when the
    // service is disposed.
    val connection = ApplicationManager.getApplication().messageBus.connect(this)
    connection.subscribe(PySdkListener.TOPIC, object : PySdkListener {
      override fun moduleSdkUpdated(module: Module, sdk: Sdk?) {
        // Only the first key whose module matches is handled; other executions for the same module
        // get no prompt.
        val info = criticalSection {
          currentExecutions.keys.firstOrNull { it.module == module }
        } ?: return

        launchBackground {
          // The modal dialog must be shown on the UI thread, so the blocking prompt is moved there
          // and the background coroutine waits for its result.
          val res = withContext(Dispatchers.EDT) {
            writeIntentReadAction {
              Messages.showOkCancelDialog(null,
                                          JupyterBundle.message("dialog.sdk.replaced.massage", info.displayName),
                                          JupyterBundle.message("dialog.sdk.replaced.title"),
                                          JupyterBundle.message("dialog.connection.settings.changed.stop.button"),
                                          JupyterBundle.message("dialog.connection.settings.changed.restart.keep.running"),
                                          Messages.getQuestionIcon())
            }
          }

          // The positive button carries the stop label, so OK maps to TERMINATE; any other result,
          // such as cancel or closing the dialog, maps to DISCONNECT.
          val option = if (res == Messages.OK) {
            ProcessCloseConfirmation.TERMINATE
          }
          else {
            ProcessCloseConfirmation.DISCONNECT
          }
          // The entry is removed from the map in both cases, so a detached server is no longer
          // tracked by this service.
          stopOrDetach(info, option)
        }
      }
    })

    connection.subscribe(JupyterConnectionSettingsManager.JUPYTER_CONFIGS_TOPIC, object : JupyterConnectionSettingsListener {
      override fun connectionRemoved(config: JupyterServerConfig) {
        // Looks up the running key by config id; configs without a tracked execution are ignored.
        val info = getRunning(config) ?: return
        launchBackground(OldJupyterServerServiceImplConnectionRemovedClosure2x1(this@OldJupyterServerServiceImpl, info))
      }

      override fun connectionUpdated(old: JupyterServerConfig, new: JupyterServerConfig) {
        val info = getRunning(old) ?: return
        // The new config is passed along with the key found through the old config's id.
        launchBackground(OldJupyterServerServiceImplConnectionUpdatedClosure2x1(this@OldJupyterServerServiceImpl, info, new))
      }
    })
  }

  override fun getManaged(managedServerConfiguration: JupyterRuntimeManagedServerInfo): JupyterServerExecution? {
    return criticalSection { currentExecutions[managedServerConfiguration] }
  }

  override fun startManagedServer(
    managedServerConfiguration: JupyterRuntimeManagedServerInfo,
    settings: JupyterManagedServerConfig,
  ): JupyterServerExecution {
    val project = managedServerConfiguration.module.project
    // The lookup and the insert happen in one critical section, so two concurrent callers cannot
    // both register a new execution for the same key.
    val (execution, startServer) = criticalSection {
      check(!isDisposed) { "Already disposed" }
      val curExecution = currentExecutions[managedServerConfiguration]
      // An execution whose state is finished is replaced. For example, after a crash the key maps
      // to a fresh execution and startServer becomes true.
      if (curExecution != null && !curExecution.state.isFinished) {
        curExecution to false
      }
      else {
        val newExecution = JupyterServerExecutionImpl()
        currentExecutions[managedServerConfiguration] = newExecution
        newExecution to true
      }
    }

    // Startup runs outside the lock, so the execution is returned right away and may still be
    // starting.
    if (startServer) {
      val module = managedServerConfiguration.module
      launchBackground(OldJupyterServerServiceImplStartManagedServerClosure2(project, settings, execution,
                                                                             managedServerConfiguration, module))
    }

    return execution
  }

  override fun stopOrDetach(
    managedServerConfiguration: JupyterRuntimeManagedServerInfo,
    decision: ProcessCloseConfirmation,
  ): Job {
    // Because the entry is removed under the lock, a second call for the same key gets null and
    // receives an already completed job.
    val server = criticalSection {
      currentExecutions.remove(managedServerConfiguration)
    } ?: return CompletableDeferred(Unit)

    return server.stopOrDetach(decision)
  }

  override fun dispose() = criticalSection {
    isDisposed = true
    currentExecutions.clear()
  }

  companion object {
    // Listener of the module's project, or null once the module is gone
    internal fun startManagedServerPublisher(module: Module): JupyterServerExecution.Listener? {
      // A disposed module has no usable project bus, so callers must handle the null.
      return if (module.isDisposed) {
        null
      }
      else {
        module.project.messageBus.syncPublisher(JupyterServerExecution.Listener.TOPIC)
      }
    }
  }

  private fun getRunning(config: JupyterServerConfig): JupyterRuntimeManagedServerInfo? {
    return criticalSection {
      currentExecutions.keys.firstOrNull { runtime -> runtime.configId == config.id }
    }
  }
}
