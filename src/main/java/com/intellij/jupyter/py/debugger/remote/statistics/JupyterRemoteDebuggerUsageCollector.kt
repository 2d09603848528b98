/*
 * Records one counter event in the "jupyter.remote.debugger" statistics group each time the remote
 * debugger is reported as used for a project; the group is exposed through getGroup.
 */
package com.intellij.jupyter.py.debugger.remote.statistics

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project

object JupyterRemoteDebuggerUsageCollector : CounterUsagesCollector() {
  /**
   * The event is registered in this group, so the group id and version identify it in the event
   * log.
   */
  private val GROUP: EventLogGroup = EventLogGroup("jupyter.remote.debugger", 1)

  private val JUPYTER_REMOTE_DEBUGGER_IS_USED = GROUP.registerEvent("used")

  override fun getGroup(): EventLogGroup {
    return GROUP
  }

  fun logJupyterRemoteDebuggerIsUsed(project: Project) {
    JUPYTER_REMOTE_DEBUGGER_IS_USED.log(project)
  }
}
