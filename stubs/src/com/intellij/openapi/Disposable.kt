// Stand-in for IntelliJ Platform's Disposable: an object with a lifetime, disposed through Disposer.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()

  interface Default : Disposable {
    override fun dispose() {}
  }
}
