/*
 * Application service whose coroutine scope runs package installs in the background.
 */
package com.intellij.jupyter.py.newProject

import com.intellij.openapi.components.Service

import kotlinx.coroutines.CoroutineScope

@Service
internal class SciPackagesInstallerService(val scope: CoroutineScope)
