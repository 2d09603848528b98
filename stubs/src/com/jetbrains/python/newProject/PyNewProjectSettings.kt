// Stand-in for the Python plug-in's new project settings: the interpreter of the new project.
package com.jetbrains.python.newProject

import com.intellij.openapi.projectRoots.Sdk

open class PyNewProjectSettings {
  var sdk: Sdk? = null
}
