// Stand-in for IntelliJ Platform's message bus: topics, connections, plugin.xml listeners, publishers through java.lang.reflect.Proxy.
package com.intellij.util.messages

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)

  companion object {
    @JvmStatic
    fun <L : Any> create(displayName: String, listenerClass: Class<L>): Topic<L> = Topic(displayName, listenerClass)
  }
}

interface MessageBusConnection : Disposable {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L)
  fun disconnect()
}

class MessageBus internal constructor(private val owner: ComponentManagerImpl) {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()
  private val declared = HashMap<String, List<Any>>()

  fun connect(): MessageBusConnection = Connection()

  fun connect(parentDisposable: Disposable): MessageBusConnection = Connection().also { Disposer.register(parentDisposable, it) }

  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      when (method.name) {
        "equals" -> proxy === args?.get(0)
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "publisher of ${topic.displayName}"
        else -> {
          for (handler in handlers(topic)) {
            try {
              method.invoke(handler, *(args ?: emptyArray()))
            }
            catch (e: InvocationTargetException) {
              // The first handler to throw stops the delivery, so later handlers get no call; the
              // platform calls every handler first and throws the collected exceptions afterwards.
              throw e.targetException
            }
          }
          null
        }
      }
    } as L

  /** Subscribers of this bus, then of the buses of open projects (the application broadcasts to its children). */
  internal fun handlers(topic: Topic<*>): List<Any> =
    declaredListeners(topic) + subscribers.filter { it.first == topic }.map { it.second } + owner.childComponents().flatMap { it.messageBus.handlers(topic) }

  private fun declaredListeners(topic: Topic<*>): List<Any> = synchronized(declared) {
    declared.getOrPut(topic.listenerClass.name) {
      PluginXml.listeners(owner.level, topic.listenerClass.name).map { owner.instantiate(Class.forName(it)) }
    }
  }

  private inner class Connection : MessageBusConnection {
    private val mine = mutableListOf<Pair<Topic<*>, Any>>()

    override fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
      val entry = topic to handler
      mine += entry
      subscribers += entry
    }

    override fun disconnect() {
      subscribers.removeAll(mine.toSet())
      mine.clear()
    }

    override fun dispose() = disconnect()
  }
}
