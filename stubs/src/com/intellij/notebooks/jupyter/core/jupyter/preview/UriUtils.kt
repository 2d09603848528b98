// Stand-in for the Jupyter core plug-in's URI utilities.
package com.intellij.notebooks.jupyter.core.jupyter.preview

import java.net.URI

fun URI.addPathSegment(segment: String): URI = URI(scheme, userInfo, host, port, path.trimEnd('/') + "/" + segment.trimStart('/'), query, null)
