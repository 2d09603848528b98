/*
 * Reports usage events of Python notebooks: a package install's outcome and duration, and which
 * Python version is used for Jupyter.
 */
package com.intellij.jupyter.py.stat

import com.intellij.internal.statistic.eventLog.EventFields
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.psi.LanguageLevel
import com.jetbrains.python.statistics.version

object JupyterPyFeaturesCollector : CounterUsagesCollector() {
  /**
   * Version 1 of the group; changing its events needs a new version.
   */
  private val GROUP: EventLogGroup = EventLogGroup("jupyter.py.features", 1)

  /**
   * The allowed values are the versions of all language levels.
   */
  private val PYTHON_VERSION = EventFields.String("python_version", LanguageLevel.entries.map { it.toPythonVersion() })

  /**
   * The arguments to log must follow this order: success, version, duration.
   */
  private val PACKAGE_INSTALL = GROUP.registerEvent("package.install", EventFields.Boolean("success"), PYTHON_VERSION, EventFields.Long("duration_ms"))

  private val SDK_USED = GROUP.registerEvent("sdk.used", PYTHON_VERSION)

  override fun getGroup(): EventLogGroup = GROUP

  fun packageInstallResult(success: Boolean, sdk: Sdk, durationMs: Long) {
    PACKAGE_INSTALL.log(success, sdk.version.toPythonVersion(), durationMs)
  }

  fun sdkIsUsedForJupyter(sdk: Sdk) {
    SDK_USED.log(sdk.version.toPythonVersion())
  }
}
