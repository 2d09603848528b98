package com.intellij.jupyter.py.debugger.remote

// Stops the debug session when cell execution fails.
internal class JupyterRemoteDebuggerAdapterExecuteCellClosure1x1(private val adapter: JupyterRemoteDebuggerAdapter) : suspend (Exception) -> Unit  {
    /**
     * Any exception stops the whole debug session, not only the failed cell.
     */
    override suspend fun invoke(e: Exception) {
        JupyterRemoteDebugLog.LOG.info("Cell execution finished with the error: '$e'.")
        adapter.debugProcess.session.stop()
    }
}
