// Stand-in for IntelliJ Platform's run profiles and environments.
package com.intellij.execution.configurations

/**
 * Declares no members, unlike the platform's RunProfile with getName and getState.
 */
interface RunProfile
