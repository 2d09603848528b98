// Stand-in for IntelliJ Platform's languages: an id, and the base language of a dialect.
package com.intellij.lang

abstract class Language protected constructor(val baseLanguage: Language?, val id: String) {
  protected constructor(id: String) : this(null, id)

  init {
    synchronized(registered) { registered.add(this) }
  }

  /**
   * A duplicate id is accepted here, unlike the platform.
   */
  fun isKindOf(other: Language): Boolean = this == other || baseLanguage?.isKindOf(other) == true

  override fun toString() = "Language: $id"

  companion object {
    private val registered = mutableListOf<Language>()

    @JvmStatic
    fun findLanguageByID(id: String?): Language? = synchronized(registered) { registered.find { it.id == id } }
  }
}
