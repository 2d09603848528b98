// Stand-in for IntelliJ Platform's progress reporters: steps printed.
package com.intellij.platform.util.progress

class SequentialProgressReporter {
  fun itemStep(text: String) = println("[progress] $text")
}

class RawProgressReporter {
  fun text(text: String) = println("[progress] $text")
}

/**
 * The size is ignored and no fraction is shown; steps are only printed.
 */
suspend fun <T> reportSequentialProgress(size: Int, action: suspend (SequentialProgressReporter) -> T): T = action(SequentialProgressReporter())

suspend fun <T> reportRawProgress(action: suspend (RawProgressReporter) -> T): T = action(RawProgressReporter())

suspend fun <T> Collection<T>.forEachWithProgress(action: suspend (T) -> Unit) = forEach { action(it) }
