// Stand-in for IntelliJ Platform's navigatable: what a view's selection holds.
package com.intellij.pom

/**
 * No navigate methods here, unlike the platform's interface.
 */
interface Navigatable
