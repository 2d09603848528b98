// Stand-in for the Python plug-in's completion of file paths on a remote interpreter: the service that a plug-in registers, asked
// for paths in a string literal.
package com.jetbrains.python.codeInsight.completion

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.extensions.ExtensionPointName

class RuntimeLookupElement(val lookupElement: LookupElementBuilder, val prefixMatcher: PrefixMatcher)

interface RemoteFilePathRetrievalService {
  fun retrieveRemoteFileLookupElements(parameters: CompletionParameters): Map<String, RuntimeLookupElement>

  companion object {
    @JvmField
    val EP: ExtensionPointName<RemoteFilePathRetrievalService> = ExtensionPointName.create("Pythonid.remoteFilePathRetrievalService")

    /** The lookup elements that the registered services offer for the string at the caret, matched by their prefix. */
    @JvmStatic
    fun complete(parameters: CompletionParameters): List<LookupElementBuilder> =
      EP.extensionList.flatMap { it.retrieveRemoteFileLookupElements(parameters).values }.filter { it.prefixMatcher.prefixMatches(it.lookupElement.lookupString) }.map { it.lookupElement }
  }
}
