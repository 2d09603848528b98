// Stand-in for the notebooks core's critical section: a state reached only under its lock.
package com.intellij.notebooks.core

class SynchronizedCriticalSection<T>(private val state: T) {
  operator fun <R> invoke(block: T.() -> R): R = synchronized(this) { state.block() }
}
