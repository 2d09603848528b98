// Stand-in for IntelliJ Platform's user data: typed keys on holders, and small utility types.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

class Key<T>(val name: String) {
  companion object {
    @JvmStatic
    fun <T> create(name: String): Key<T> = Key(name)
  }

  override fun toString() = name
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val data = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = data[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) data.remove(key) else data[key] = value
  }
}

fun interface Computable<T> {
  fun compute(): T
}


@Retention(AnnotationRetention.BINARY)
annotation class NlsSafe

data class TextRange(val startOffset: Int, val endOffset: Int) {
  val length: Int get() = endOffset - startOffset
  /**
   * The end offset counts as inside here, so (2, 5) contains 5; the platform's contains(int)
   * excludes the end.
   */
  fun contains(offset: Int): Boolean = offset in startOffset..endOffset
}

interface ModificationTracker {
  val modificationCount: Long
}

class SimpleModificationTracker : ModificationTracker {
  @Volatile
  override var modificationCount: Long = 0
    private set

  fun incModificationCount() {
    modificationCount++
  }
}
