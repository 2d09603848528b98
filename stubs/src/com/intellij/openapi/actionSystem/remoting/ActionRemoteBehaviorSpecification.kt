// Stand-in for IntelliJ Platform's remote development markers of actions.
package com.intellij.openapi.actionSystem.remoting

interface ActionRemoteBehaviorSpecification {
  interface BackendOnly : ActionRemoteBehaviorSpecification
}
