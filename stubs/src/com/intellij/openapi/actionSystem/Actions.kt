// Stand-in for IntelliJ Platform's action system: actions and groups, events with their data context, the action manager of plugin.xml.
package com.intellij.openapi.actionSystem

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Component
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon

enum class ActionUpdateThread { BGT, EDT }

abstract class AnAction(text: String? = null, description: String? = null, icon: Icon? = null) {
  val templatePresentation: Presentation = Presentation(text).also {
    it.description = description
    it.icon = icon
  }

  val templateText: String? get() = templatePresentation.text

  var shortcutSet: ShortcutSet = ShortcutSet(emptyArray())

  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)

  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun toString() = templateText ?: javaClass.simpleName
}

abstract class ActionGroup(text: String? = null, val isPopup: Boolean = false) : AnAction(text) {
  abstract fun getChildren(e: AnActionEvent?): Array<out AnAction>

  override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup(text: String? = null, popup: Boolean = false) : ActionGroup(text, popup) {
  private val actions = mutableListOf<AnAction>()

  constructor(actions: List<AnAction>) : this() {
    this.actions += actions
  }

  fun add(action: AnAction) {
    actions += action
  }

  override fun getChildren(e: AnActionEvent?): Array<out AnAction> = actions.toTypedArray()
}

class DataKey<T> private constructor(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?

  companion object {
    private val keys = ConcurrentHashMap<String, DataKey<*>>()

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> create(name: String): DataKey<T> = keys.computeIfAbsent(name) { DataKey<T>(it) } as DataKey<T>
  }
}

fun interface DataContext {
  fun getData(dataId: String): Any?

  fun <T> getData(key: DataKey<T>): T? = key.getData(this)
}

/** A data context of the given values by data key. */
class SimpleDataContext(private val values: Map<String, Any?>, private val parent: DataContext? = null) : DataContext {
  override fun getData(dataId: String): Any? = if (dataId in values) values[dataId] else parent?.getData(dataId)
}

object CommonDataKeys {
  @JvmField val PROJECT: DataKey<Project> = DataKey.create("project")
  @JvmField val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("virtualFile")
  @JvmField val VIRTUAL_FILE_ARRAY: DataKey<Array<VirtualFile>> = DataKey.create("virtualFileArray")
  @JvmField val NAVIGATABLE_ARRAY: DataKey<Array<com.intellij.pom.Navigatable>> = DataKey.create("navigatableArray")
}

object PlatformDataKeys {
  @JvmField val CONTEXT_COMPONENT: DataKey<Component> = DataKey.create("contextComponent")
}

class AnActionEvent(val dataContext: DataContext, val presentation: Presentation, val place: String) {
  val project: Project? get() = getData(CommonDataKeys.PROJECT)

  fun <T> getData(key: DataKey<T>): T? = key.getData(dataContext)
}

class ActionManager private constructor() {
  private val actions = ConcurrentHashMap<String, AnAction>()

  /** The action of plugin.xml, or of the host (the core's run-cell action), with the id. */
  fun getAction(id: String): AnAction {
    actions[id]?.let { return it }
    if (id == "NotebookRunCellSelectBelowAction") return actions.computeIfAbsent(id) { object : AnAction("Run Cell and Select Below") {
      override fun actionPerformed(e: AnActionEvent) {}
    }.also { it.shortcutSet = ShortcutSet(arrayOf("Shift+Enter")) } }
    // An unknown id throws here, whereas the platform's getAction returns null.
    val element = PluginXml.actions[id] ?: error("No action $id")
    val className = element["class"] ?: DefaultActionGroup::class.java.name
    val constructor = Class.forName(className).getDeclaredConstructor().also { it.isAccessible = true }
    val action = constructor.newInstance() as AnAction
    element["text"]?.let { action.templatePresentation.text = it }
    element["description"]?.let { action.templatePresentation.description = it }
    return actions.putIfAbsent(id, action) ?: action
  }

  /**
   * The place and orientation are ignored. The toolbar's component is an empty panel, while the
   * platform's toolbar lays out a button for each of the group's actions.
   */
  fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar = ActionToolbar(group)

  fun getId(action: AnAction): String? = PluginXml.actions.keys.find { actions[it] === action }

  companion object {
    private val instance = ActionManager()

    @JvmStatic
    fun getInstance(): ActionManager = instance
  }
}

class ShortcutSet(val shortcuts: Array<String>)

/** A toolbar of a group's actions. */
class ActionToolbar internal constructor(val group: ActionGroup) {
  val component: javax.swing.JComponent = javax.swing.JPanel()
  private var target: java.awt.Component? = null

  fun setTargetComponent(component: java.awt.Component) { target = component }

  companion object {
    @JvmField val DEFAULT_MINIMUM_BUTTON_SIZE = java.awt.Dimension(22, 22)
  }
}
