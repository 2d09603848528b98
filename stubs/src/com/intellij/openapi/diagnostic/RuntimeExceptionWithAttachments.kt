// Stand-in for IntelliJ Platform's exception with attachments.
package com.intellij.openapi.diagnostic

/**
 * Takes only a message here; the platform class also takes attachments.
 */
open class RuntimeExceptionWithAttachments(message: String) : RuntimeException(message)
