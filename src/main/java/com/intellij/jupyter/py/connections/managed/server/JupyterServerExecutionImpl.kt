/*
 * Starts a managed Jupyter server process for a Python SDK and tracks it. Its lifecycle is exposed
 * through an observable state, and its connection details through a deferred. startServer wraps
 * internalStartServer and turns each failure into a logged start result and an exceptional
 * finished state. internalStartServer resolves the SDK, detects or installs the Jupyter app,
 * builds the command line and creates a process handler. Later, the handler's init, termination
 * and error callbacks complete the deferred. The deferred completes only once: the first
 * completion wins and later ones have no effect. stopOrDetach cancels the deferred and stops the
 * process through the stored handler, if there is one.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterManagedPackageInstallException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterManagedServerExited
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterNoSdkInstalledException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterUnsupportedSdkException
import com.intellij.jupyter.core.jupyter.connections.fus.JupyterConnectionsCollector
import com.intellij.jupyter.core.jupyter.connections.fus.JupyterManagedStartResult
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerPackageInstalling
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStopped
import com.intellij.jupyter.core.jupyter.connections.runtime.JupyterHttpParams
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStateListener
import com.intellij.jupyter.py.connections.managed.JupyterPackageUtils
import com.intellij.jupyter.py.stat.JupyterPyFeaturesCollector
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.run.PythonInterpreterTargetEnvironmentFactory
import com.jetbrains.python.sdk.pythonSdk
import java.nio.file.Path
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async

class JupyterServerExecutionImpl : JupyterServerExecution {
  /**
   * Null until internalStartServer has built the handler, so a stopOrDetach call before that has
   * no process to act on.
   */
  private var managedConnectionHandler: JupyterManagedServerProcessHandler? = null

  /**
   * Completed with parameters in onServerInit, or exceptionally on start failure, exit or error;
   * if the process exits after a successful init, the later completeExceptionally leaves awaiters'
   * result unchanged.
   */
  private val _connectionDeferred = CompletableDeferred<JupyterConnectionParameters>()
  override val connectionDeferred: Deferred<JupyterConnectionParameters>
    get() = _connectionDeferred

  /**
   * Volatile so other threads read the latest state; the setter notifies listeners on whichever
   * thread assigns it.
   */
  @Volatile
  override var state: JupyterServerState = JupyterServerStopped
    /**
     * Every assignment notifies listeners, even when the new state equals the old one.
     */
    internal set(value) {
      field = value
      notifyStateListeners(value)
    }

  /**
   * Notified in registration order; a listener added late is not told the current state.
   */
  private val stateListeners = mutableListOf<JupyterServerStateListener>()
  /**
   * State changes before the deferred completes, so listeners see Started before awaiting
   * coroutines resume.
   */
  private fun setJupyterServerStartedState(connectionParameters: JupyterConnectionParameters) {
    state = JupyterServerStarted(connectionParameters)
    _connectionDeferred.complete(connectionParameters)
  }

  /**
   * Fails only the deferred and leaves state as it was, for example still Starting.
   */
  private fun setRetrieveConnectionParametersException(e: Exception) {
    _connectionDeferred.completeExceptionally(e)
  }

  private fun setExceptionallyStoppedState(handler: JupyterManagedServerProcessHandler) {
    state = JupyterServerFinished(true)
    _connectionDeferred.completeExceptionally(JupyterManagedServerExited(handler))
  }

  /**
   * Also used for cancellation, so awaiters of the deferred never hang on an aborted start.
   */
  private fun setExceptionallyStartedState(e: Throwable) {
    state = JupyterServerFinished(true)
    _connectionDeferred.completeExceptionally(e)
  }

  override fun addStateListener(listener: JupyterServerStateListener) {
    stateListeners.add(listener)
  }

  private fun notifyStateListeners(newState: JupyterServerState) {
    stateListeners.forEach { it.stateChanged(newState) }
  }

  /**
   * Rethrows only cancellation; every other failure ends in JupyterServerFinished(true) plus a
   * failed deferred, and the three known exception types map to their own logged start result.
   */
  suspend fun startServer(managedServerConfiguration: JupyterRuntimeManagedServerInfo,
                          settings: JupyterManagedServerConfig,
                          onBeforeStartNotify: (JupyterManagedServerProcessHandler) -> Unit,
                          onServerInit: (JupyterConnectionParameters) -> Unit,
                          onServerTerminated: (isDestroyed: Boolean) -> Unit) {
    try {
      internalStartServer(managedServerConfiguration, settings, onServerInit, onServerTerminated, onBeforeStartNotify)
    }
    catch (e: JupyterManagedPackageInstallException) {
      JupyterConnectionsCollector.logManagedServerStart(JupyterManagedStartResult.PACKAGE_INSTALL_FAILED)
      setExceptionallyStartedState(e)
    }
    catch (e: JupyterNoSdkInstalledException) {
      JupyterConnectionsCollector.logManagedServerStart(JupyterManagedStartResult.NO_PROJECT_SDK)
      setExceptionallyStartedState(e)
    }
    catch (e: JupyterUnsupportedSdkException) {
      JupyterConnectionsCollector.logManagedServerStart(JupyterManagedStartResult.UNSUPPORTED_SDK)
      setExceptionallyStartedState(e)
    }
    catch (e: CancellationException) {
      setExceptionallyStartedState(e)
      throw e
    }
    catch (e: Throwable) {
      JupyterConnectionsCollector.logManagedServerStart(JupyterManagedStartResult.UNKNOWN_ERROR)
      Logger.getInstance(JupyterServerExecutionImpl::class.java).error("Jupyter server start error.", e)
      setExceptionallyStartedState(e)
    }
  }

  /**
   * Returns once the handler exists and the EDT task is launched; readiness arrives later through
   * the handler's init callback.
   */
  private suspend fun internalStartServer(managedServerConfiguration: JupyterRuntimeManagedServerInfo,
                                          settings: JupyterManagedServerConfig,
                                          onServerInit: (JupyterConnectionParameters) -> Unit,
                                          onServerTerminated: (isDestroyed: Boolean) -> Unit,
                                          onBeforeStartNotify: (JupyterManagedServerProcessHandler) -> Unit) {
    val startupProgressIndicator = getProgressIndicator()
    val project = managedServerConfiguration.module.project
    // The module SDK wins over the project SDK; with neither, the thrown exception becomes
    // NO_PROJECT_SDK in startServer.
    val pythonSdk = managedServerConfiguration.module.pythonSdk ?: project.pythonSdk ?: throw JupyterNoSdkInstalledException()

    // May pass through PackageInstalling before Starting is set below.
    val jupyterApp = detectStartOrInstallJupyter(project, pythonSdk)

    // Set only after the app is resolved; onServerTerminated relies on this state to detect a
    // process that died before init.
    state = JupyterServerStarting

    val targetEnvironmentRequest = PythonInterpreterTargetEnvironmentFactory.findPythonTargetInterpreter(pythonSdk, project).targetEnvironmentRequest

    val (environment, targetedCommandLine) = createJupyterStartCommandLine(
      jupyterApp,
      targetEnvironmentRequest,
      startupProgressIndicator,
      managedServerConfiguration,
      settings,
      project
    )

    // Each callback forwards to this class together with the values captured here, so settings,
    // SDK and project are available when the process reports back.
    val processHandler = JupyterManagedServerProcessHandler(
      environment,
      targetedCommandLine,
      startupProgressIndicator,
      { handler -> this.onServerInit(handler, settings, pythonSdk, onServerInit) },
      { handler, _, isDestroyed -> this.onServerTerminated(handler, project, isDestroyed, onServerTerminated) },
      { ex, handler -> onServerError(ex, project, handler) })

    // Stored before the EDT launch so stopOrDetach can already reach the process.
    managedConnectionHandler = processHandler

    // Attaches the platform listener that reports process termination for this project.
    ProcessTerminatedListener.attach(processHandler, managedServerConfiguration.module.project)

    launchEdt(JupyterServerExecutionImplInternalStartServerClosure2(onBeforeStartNotify, processHandler))
  }

  /**
   * Cancelling first means awaiters that have no result yet get a cancellation. Without a handler,
   * an already completed deferred is returned as the Job. Otherwise the stop runs on IO in the
   * application-wide scope.
   */
  override fun stopOrDetach(decision: ProcessCloseConfirmation): Job {
    _connectionDeferred.cancel()
    return managedConnectionHandler?.let {
      NotebookDisposable.forApp.async(Dispatchers.IO, block = JupyterServerExecutionImplStopOrDetachClosure1x1(decision, it))
    } ?: CompletableDeferred(Unit)
  }

  private fun onServerInit(handler: JupyterManagedServerProcessHandler,
                           settings: JupyterManagedServerConfig,
                           pythonSdk: Sdk,
                           onInit: (JupyterConnectionParameters) -> Unit) {
    // A missing location fails the deferred but neither calls onInit nor changes state.
    val location = handler.location ?: return setRetrieveConnectionParametersException(
      IllegalStateException("Managed Jupyter Server url must not be null"))

    // A null serverPath stays null in the connection parameters.
    val path = handler.serverPath?.let { Path.of(it) }

    // Falls back to the configured password when the server reports no usable token
    val authToken = handler.token.takeUnless { it.isNullOrBlank() } ?: settings.password
    // For example, a token of "" or "  " means settings.password is used as the auth token here.
    val params = JupyterHttpParams(
      location,
      JupyterTokenAuthParams(authToken),
      settings.authority,
      false,
    )

    val connectionParameters = JupyterConnectionParameters(settings.id, params, path, pythonSdk)
    // The caller's callback runs while state is still Starting, before listeners are told Started.
    onInit(connectionParameters)
    setJupyterServerStartedState(connectionParameters)
    JupyterPyFeaturesCollector.sdkIsUsedForJupyter(pythonSdk)
    JupyterConnectionsCollector.logManagedServerStart(JupyterManagedStartResult.SUCCESS)
  }

  /**
   * Reached both when startup fails and when a running server exits later; only the Starting case
   * is counted and logged as a failed start.
   */
  private fun onServerTerminated(handler: JupyterManagedServerProcessHandler, project: Project, isDestroyed: Boolean, onTerminated: (isDestroyed: Boolean) -> Unit) {
    if (state is JupyterServerStarting) {
      JupyterConnectionsCollector.logManagedServerStart(JupyterManagedStartResult.PROCESS_STOPPED_ON_START)
      // Includes the process's collected stderr so the log shows why the start failed.
      Logger.getInstance(JupyterServerExecutionImpl::class.java).error("Cannot start jupyter server. " +
                                                                       "Process stopped before it was started.\nStderr: \n" +
                                                                       handler.collectErrorData())

      launchEdt(JupyterServerExecutionImplOnServerTerminatedClosure(project, handler))
    }
    // After a successful init, this still changes state to Finished, but the deferred keeps its
    // parameters.
    setExceptionallyStoppedState(handler)
    onTerminated(isDestroyed)
  }

  /**
   * Fails only the deferred; state is left for the termination callback to update.
   */
  private fun onServerError(exception: Exception, project: Project, handler: JupyterManagedServerProcessHandler) {
    setRetrieveConnectionParametersException(exception)
    JupyterConnectionsCollector.logManagedServerStart(JupyterManagedStartResult.SERVER_ERROR)
    Logger.getInstance(JupyterServerExecutionImpl::class.java).error("Jupyter server error.", exception)

    launchEdt(JupyterServerExecutionImplOnServerErrorClosure(project, handler))
  }

  /**
   * Returns the start app string. Elapsed time is logged in finally, even when installation
   * throws; for example, 120 ms detection plus 30000 ms install logs 30120.
   */
  private suspend fun detectStartOrInstallJupyter(project: Project, sdk: Sdk): String {
    val startTime = System.currentTimeMillis()
    return try {
      JupyterPackageUtils.detectStartApp(project, sdk) ?: run {
        state = JupyterServerPackageInstalling
        JupyterPackageUtils.installPackage(project, sdk)
      }
    }
    finally {
      JupyterConnectionsCollector.logManagedServerInitTime(System.currentTimeMillis() - startTime)
    }
  }

  /**
   * Uses the calling thread's indicator when present, otherwise an empty one, so the command line
   * and handler always get a non-null indicator.
   */
  private fun getProgressIndicator(): ProgressIndicator {
    return ProgressManager.getInstance().progressIndicator ?: EmptyProgressIndicator()
  }
}
