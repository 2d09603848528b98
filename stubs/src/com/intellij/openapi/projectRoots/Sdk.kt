// Stand-in for IntelliJ Platform's SDKs: a named SDK of a type, with its home path.
package com.intellij.openapi.projectRoots

interface SdkTypeId {
  val name: String
}

interface Sdk {
  val name: String
  val homePath: String?
  val sdkType: SdkTypeId
  val versionString: String?
}
