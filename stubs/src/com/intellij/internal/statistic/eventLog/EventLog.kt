// Stand-in for IntelliJ Platform's usage statistics: groups of events with fields; the stand-in records nothing.
package com.intellij.internal.statistic.eventLog

import com.intellij.openapi.project.Project

class EventField<T>(val name: String)

object EventFields {
  @JvmStatic fun Boolean(name: String) = EventField<Boolean>(name)
  @JvmStatic fun Long(name: String) = EventField<Long>(name)
  /**
   * allowedValues is ignored here; in the IntelliJ Platform it limits the values this string field
   * accepts.
   */
  @JvmStatic fun String(name: String, allowedValues: List<String>) = EventField<String>(name)
}

class EventId(val id: String) {
  fun log(project: Project?) {}
}

class EventId1<T>(val id: String) {
  fun log(value: T) {}
}

class EventId3<T1, T2, T3>(val id: String) {
  fun log(value1: T1, value2: T2, value3: T3) {}
}

class EventLogGroup(val id: String, val version: Int) {
  fun registerEvent(eventId: String): EventId = EventId(eventId)
  fun <T> registerEvent(eventId: String, field: EventField<T>): EventId1<T> = EventId1(eventId)
  fun <T1, T2, T3> registerEvent(eventId: String, field1: EventField<T1>, field2: EventField<T2>, field3: EventField<T3>): EventId3<T1, T2, T3> = EventId3(eventId)
}
