// Stand-in for IntelliJ Platform's client id: the stand-in has the local client only.
package com.intellij.codeWithMe

class ClientId private constructor(val value: String) {
  override fun toString() = value

  companion object {
    /**
     * Fixed local id, unlike the platform.
     */
    @JvmStatic
    val currentOrNull: ClientId? = ClientId("local")
  }
}
