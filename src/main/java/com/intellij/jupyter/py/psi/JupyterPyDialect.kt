package com.intellij.jupyter.py.psi

import com.intellij.lang.Language
import com.jetbrains.python.PythonLanguage

/**
 * The language of notebooks whose kernel runs Python: a dialect of Python.
 */
object JupyterPyDialect : Language(PythonLanguage.INSTANCE, "JupyterPython")
