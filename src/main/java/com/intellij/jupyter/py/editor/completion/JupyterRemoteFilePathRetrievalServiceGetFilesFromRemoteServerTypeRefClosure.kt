package com.intellij.jupyter.py.editor.completion

import com.fasterxml.jackson.core.type.TypeReference

// The type of the answer of the remote path command: {"files": {name: isFile}}
internal class JupyterRemoteFilePathRetrievalServiceGetFilesFromRemoteServerTypeRefClosure : TypeReference<Map<String, Map<String, Boolean>>>()
