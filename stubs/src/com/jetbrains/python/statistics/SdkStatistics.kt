// Stand-in for the Python plug-in's facts of an SDK used by statistics: its language level, and how it runs.
package com.jetbrains.python.statistics

import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.psi.LanguageLevel

val Sdk.version: LanguageLevel get() = versionString?.let { LanguageLevel.fromPythonVersion(it) } ?: LanguageLevel.PYTHON27

/**
 * Fixed here; the plug-in tells local SDKs from remote ones.
 */
fun Sdk.getExecutionType(): String = "local"
