// Stand-in for the Jupyter core plug-in's exceptions of connections and execution.
package com.intellij.jupyter.core.jupyter.connections.exceptions

import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import com.intellij.openapi.projectRoots.Sdk

/** An error that the user can resolve from its notification. */
abstract class JupyterResolvableException(message: String? = null) : Exception(message) {
  open val shouldNotLogAsFailed: Boolean get() = false
  abstract fun resolve()
}

class JupyterManagedPackageInstallException(val packageName: String, val sdk: Sdk, cause: Throwable) :
  Exception("Cannot install $packageName into $sdk: ${cause.message}", cause)

class JupyterManagedServerExited(val handler: JupyterManagedServerProcessHandler) : Exception("The Jupyter server exited:\n${handler.collectErrorData()}")

class JupyterNoSdkInstalledException : Exception("No Python interpreter is configured")

class JupyterUnsupportedSdkException : Exception("The Python interpreter is not supported")

/** A failure that was already shown to the user. */
class JupyterIgnoreNotificationException : Exception()

class JupyterConnectionError(message: String, cause: Throwable? = null) : Exception(message, cause)

class JupyterExecutionException(message: String) : Exception(message)
