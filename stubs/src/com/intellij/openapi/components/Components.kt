// Stand-in for IntelliJ Platform's component model: services of the application and of projects, from plugin.xml and @Service.
package com.intellij.openapi.components

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

@Retention(AnnotationRetention.RUNTIME)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}

interface ComponentManager {
  fun <T> getService(serviceClass: Class<T>): T
  val messageBus: MessageBus
  val isDisposed: Boolean
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

abstract class ComponentManagerImpl(val level: Service.Level, parentJob: Job?) : UserDataHolderBase(), ComponentManager, Disposable {
  /** The scope of the coroutines that this component starts; the launcher waits for its children. */
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob(parentJob) + Dispatchers.Default)
  override val messageBus: MessageBus = MessageBus(this)
  private val services = HashMap<Class<*>, Any>()

  @Volatile
  override var isDisposed: Boolean = false

  open fun childComponents(): List<ComponentManagerImpl> = emptyList()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getService(serviceClass: Class<T>): T = synchronized(services) {
    services[serviceClass]?.let { return it as T }
    val light = serviceClass.getAnnotation(Service::class.java)?.takeIf { it.value.isEmpty() || level in it.value }
    val implementation = PluginXml.serviceImplementation(level, serviceClass)?.let { Class.forName(it) }
                         ?: serviceClass.takeIf { light != null }
                         ?: error("No service ${serviceClass.name} at level $level")
    // Nothing marks a service as being created, so a service whose constructor asks for itself
    // recurses until the stack overflows. The platform reports such a cycle instead.
    instantiate(implementation).also { services[serviceClass] = it } as T
  }

  /** Creates a class of the plug-in with the first constructor it has of (), (Project), (CoroutineScope), (Project, CoroutineScope). */
  fun instantiate(cls: Class<*>): Any {
    cls.declaredFields.find { it.name == "INSTANCE" && java.lang.reflect.Modifier.isStatic(it.modifiers) }?.let { return it.get(null) }
    val project = this as? Project
    val constructor = cls.declaredConstructors.sortedBy { it.parameterCount }.first { c ->
      c.parameterTypes.all { (it == Project::class.java && project != null) || it == CoroutineScope::class.java }
    }
    constructor.isAccessible = true
    val args = constructor.parameterTypes.map { if (it == Project::class.java) project else CoroutineScope(SupervisorJob(coroutineScope.coroutineContext[Job]) + Dispatchers.Default) }
    return constructor.newInstance(*args.toTypedArray())
  }

  override fun dispose() {
    isDisposed = true
    synchronized(services) { services.values.toList() }.filterIsInstance<Disposable>().forEach { Disposer.dispose(it) }
    coroutineScope.cancel()
  }
}
