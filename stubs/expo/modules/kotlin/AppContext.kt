// Stand-in for the Expo modules runtime's host side: AppContext, Promise and the module holder
// that loads a module and calls its functions. The real runtime needs a React Native JavaScript
// engine, which can't run here; a Kotlin caller plays the JavaScript side instead. It passes JS
// values (numbers as Double, objects as Map, arrays as List), which are converted to the declared
// parameter types, and gets results back as JS values, Records as Maps.
package expo.modules.kotlin

import android.content.Context
import android.view.View
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.concurrent.CopyOnWriteArrayList

class AppContext(val reactContext: Context?) {
  private val listeners = CopyOnWriteArrayList<(source: Any, name: String, body: Any?) -> Unit>()
  private val viewEvents = mutableMapOf<Class<*>, Set<String>>()

  /** Module events arrive with the module as source, view events with the view. */
  fun addEventListener(listener: (source: Any, name: String, body: Any?) -> Unit) {
    listeners += listener
  }

  internal fun emit(source: Any, name: String, body: Any?) {
    val payload = toJs(body)
    listeners.forEach { it(source, name, payload) }
  }

  internal fun registerViewEvents(viewClass: Class<*>, events: Set<String>) {
    viewEvents[viewClass] = events
  }

  internal fun emitViewEvent(view: View, name: String, body: Any?) {
    if (name in viewEvents[view.javaClass].orEmpty()) emit(view, name, body)
  }
}

interface Promise {
  fun resolve(value: Any? = null)
  fun reject(code: String, message: String?, cause: Throwable?)
}

/** The promise a call hands back to the caller; it settles once. */
class HostPromise : Promise {
  @Volatile var isSettled = false
    private set
  var value: Any? = null
    private set
  var errorCode: String? = null
    private set
  var errorMessage: String? = null
    private set

  @Synchronized override fun resolve(value: Any?) {
    if (isSettled) return
    this.value = toJs(value)
    isSettled = true
  }

  @Synchronized override fun reject(code: String, message: String?, cause: Throwable?) {
    if (isSettled) return
    errorCode = code
    errorMessage = message
    isSettled = true
  }
}

/** Loads one module the way the host does: gives it the app context and reads its definition. */
class ModuleHolder(val module: Module, private val appContext: AppContext) {
  val definition: ModuleDefinitionData

  init {
    module.appContext = appContext
    definition = module.definition()
    module.declaredEvents = definition.events
    definition.view?.let { appContext.registerViewEvents(it.viewClass, it.events) }
  }

  fun onCreate() {
    definition.onCreate?.invoke()
  }

  fun onDestroy() {
    definition.onDestroy?.invoke()
  }

  /** Calls a function by its JS name. A thrown exception rejects the promise. */
  fun call(name: String, vararg args: Any?): HostPromise {
    val function = definition.functions[name] ?: throw IllegalArgumentException("No function $name in ${definition.name}")
    val promise = HostPromise()
    try {
      // Extra arguments are dropped and missing ones become null, whereas Expo rejects too many
      // arguments, or too few for the required parameters.
      val converted = function.argTypes.mapIndexed { i, type -> fromJs(args.getOrNull(i), type) }
      if (function.takesPromise) {
        function.body(converted + promise)
      } else {
        promise.resolve(function.body(converted))
      }
    } catch (e: Exception) {
      promise.reject("ERR_FUNCTION_CALL", e.message ?: e.toString(), e)
    }
    return promise
  }

  fun createView(context: Context): View {
    val viewClass = definition.view?.viewClass ?: throw IllegalStateException("${definition.name} has no view")
    return viewClass.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)
  }

  fun setViewProp(view: View, name: String, value: Any?) {
    val prop = definition.view?.props?.get(name) ?: throw IllegalArgumentException("No prop $name")
    prop.setter(view, fromJs(value, prop.type))
  }
}

private fun rawClass(type: Type): Class<*> = when (type) {
  is Class<*> -> type
  is ParameterizedType -> rawClass(type.rawType)
  is WildcardType -> rawClass(type.upperBounds[0])
  else -> Any::class.java
}

private fun recordFields(type: Class<*>) =
  type.declaredFields.filter { it.isAnnotationPresent(Field::class.java) }.onEach { it.isAccessible = true }

private fun fieldKey(field: java.lang.reflect.Field) = field.getAnnotation(Field::class.java).key.ifEmpty { field.name }

internal fun fromJs(value: Any?, type: Type): Any? {
  // null passes through for any type, even a non-null parameter, whereas Expo fails the call with
  // a null-argument error.
  if (value == null) return null
  val target = rawClass(type)
  return when {
    target == Int::class.javaObjectType || target == Int::class.javaPrimitiveType -> (value as Number).toInt()
    target == Long::class.javaObjectType || target == Long::class.javaPrimitiveType -> (value as Number).toLong()
    target == Double::class.javaObjectType || target == Double::class.javaPrimitiveType -> (value as Number).toDouble()
    target == Float::class.javaObjectType || target == Float::class.javaPrimitiveType -> (value as Number).toFloat()
    Record::class.java.isAssignableFrom(target) -> {
      val record = target.getDeclaredConstructor().newInstance()
      val map = value as Map<*, *>
      recordFields(target).forEach { field ->
        val key = fieldKey(field)
        // An absent key keeps the field's default; Expo also fails the call when a field marked
        // required is absent.
        if (map.containsKey(key)) field.set(record, fromJs(map[key], field.genericType))
      }
      record
    }
    List::class.java.isAssignableFrom(target) -> {
      val elementType = (type as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java
      (value as List<*>).map { fromJs(it, elementType) }
    }
    else -> value
  }
}

internal fun toJs(value: Any?): Any? = when (value) {
  is Unit -> null
  is Record -> recordFields(value.javaClass).associate { fieldKey(it) to toJs(it.get(value)) }
  is Map<*, *> -> value.entries.associate { it.key.toString() to toJs(it.value) }
  is List<*> -> value.map(::toJs)
  else -> value
}
