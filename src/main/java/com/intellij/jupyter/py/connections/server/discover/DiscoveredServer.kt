package com.intellij.jupyter.py.connections.server.discover

import java.net.URI
import java.nio.file.Path

/**
 * A Jupyter server running on this machine: its URL (no query), its root folder and its token.
 */
data class DiscoveredServer(val uri: URI, val path: Path, val token: String?)
