// Stand-in for IntelliJ Platform's lookup elements.
package com.intellij.codeInsight.lookup

import javax.swing.Icon

/**
 * Immutable lookup item; toString prints string, type text, icon.
 */
class LookupElementBuilder private constructor(val lookupString: String, val typeText: String?, val icon: Icon?) {
  fun withTypeText(text: String): LookupElementBuilder = LookupElementBuilder(lookupString, text, icon)
  fun withIcon(icon: Icon?): LookupElementBuilder = LookupElementBuilder(lookupString, typeText, icon)

  override fun toString() = "$lookupString ($typeText, $icon)"

  companion object {
    @JvmStatic
    fun create(lookupString: String): LookupElementBuilder = LookupElementBuilder(lookupString, null, null)
  }
}
