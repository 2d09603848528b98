package com.intellij.jupyter.py.actions.convert

import com.intellij.execution.process.ProcessOutput

/**
 * nbconvert exited with an error; [output] is what it printed.
 */
class JupyterNbConvertOperationException(val output: ProcessOutput) : Exception(output.stderr.ifBlank { output.stdout })
