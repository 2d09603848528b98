// Stand-in for IntelliJ Platform's execution environment.
package com.intellij.execution.runners

/**
 * Holds nothing here, unlike the platform's environment with its executor and project.
 */
class ExecutionEnvironment
