// Stand-in for the Python plug-in's scope owners: a PSI element whose names form a scope.
package com.jetbrains.python.codeInsight.controlflow

interface ScopeOwner
