// Stand-in for IntelliJ Platform's answer to closing a running process.
package com.intellij.ide

enum class ProcessCloseConfirmation { ASK, TERMINATE, DISCONNECT }
