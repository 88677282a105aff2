// Stand-in for the Expo modules runtime: the module base class and its definition DSL. The real
// runtime is the host that loads the modules inside the app; it is served only as source and needs
// a React Native JavaScript engine, so this small host runs the same definitions for a Kotlin
// caller that plays the JavaScript side (see expo.modules.kotlin.ModuleHolder).
package expo.modules.kotlin.modules

import android.util.Log
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.lang.reflect.Type
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

abstract class Module {
  /** Set by the host before definition() is read. */
  lateinit var appContext: AppContext

  /** The events named in the definition's Events; set by the host. */
  internal var declaredEvents: Set<String> = emptySet()

  abstract fun definition(): ModuleDefinitionData

  /** Hands the event to the listeners of the app context; an undeclared event goes nowhere. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    if (name in declaredEvents) {
      appContext.emit(this, name, body)
    } else {
      Log.w("ExpoModules", "Event $name is not declared in Events")
    }
  }
}

/**
 * A function as the host calls it: the declared argument types (a trailing Promise left out) and a
 * body that takes the converted arguments, with the promise last when takesPromise is set.
 */
class FunctionDefinition(val argTypes: List<Type>, val takesPromise: Boolean, val body: (List<Any?>) -> Any?)

class PropDefinition(val type: Type, val setter: (View, Any?) -> Unit)

class ViewDefinition<T : View>(val viewClass: Class<T>) {
  val events = mutableSetOf<String>()
  val props = mutableMapOf<String, PropDefinition>()

  fun Events(vararg names: String) {
    events += names
  }

  @OptIn(ExperimentalStdlibApi::class)
  inline fun <reified P> Prop(name: String, noinline body: (view: T, value: P) -> Unit) {
    @Suppress("UNCHECKED_CAST")
    props[name] = PropDefinition(typeOf<P>().javaType) { view, value -> body(view as T, value as P) }
  }
}

class ModuleDefinitionData(
  val name: String,
  val events: Set<String>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val functions: Map<String, FunctionDefinition>,
  val view: ViewDefinition<*>?,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableSetOf<String>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private var view: ViewDefinition<*>? = null
  @PublishedApi internal val functions = mutableMapOf<String, FunctionDefinition>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinition<T>.() -> Unit) {
    view = ViewDefinition(viewClass.java).apply(body)
  }

  /**
   * Only a body with no parameters can be registered here, while Expo's own Function also takes
   * typed bodies of one or more arguments, which this stub has no form for.
   */
  fun <R> Function(name: String, body: () -> R) {
    functions[name] = FunctionDefinition(emptyList(), false) { body() }
  }

  // The typed forms below are member extensions, which rank below members: a lambda that declares
  // its parameters reaches them, and one that declares none takes this form.
  // This host runs async functions in the caller's turn too, so both register alike.
  fun <R> AsyncFunction(name: String, body: () -> R) = Function(name, body)

  /**
   * The typed AsyncFunction forms stop at four parameters, while Expo's own builder takes up to
   * eight.
   */
  @Suppress("UNCHECKED_CAST")
  inline fun <R, reified P0> ModuleDefinitionBuilder.AsyncFunction(name: String, noinline body: (P0) -> R) {
    register(name, listOf(typeOf<P0>())) { a -> body(a[0] as P0) }
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <R, reified P0, reified P1> ModuleDefinitionBuilder.AsyncFunction(name: String, noinline body: (P0, P1) -> R) {
    register(name, listOf(typeOf<P0>(), typeOf<P1>())) { a -> body(a[0] as P0, a[1] as P1) }
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <R, reified P0, reified P1, reified P2> ModuleDefinitionBuilder.AsyncFunction(name: String, noinline body: (P0, P1, P2) -> R) {
    register(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <R, reified P0, reified P1, reified P2, reified P3> ModuleDefinitionBuilder.AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, P3) -> R,
  ) {
    register(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) { a ->
      body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3)
    }
  }

  /** A trailing Promise parameter means the body settles the promise itself. */
  @OptIn(ExperimentalStdlibApi::class)
  @PublishedApi
  internal fun register(name: String, types: List<KType>, body: (List<Any?>) -> Any?) {
    val takesPromise = types.last().classifier == Promise::class
    val argTypes = (if (takesPromise) types.dropLast(1) else types).map { it.javaType }
    functions[name] = FunctionDefinition(argTypes, takesPromise, body)
  }

  fun build() = ModuleDefinitionData(name, events, onCreate, onDestroy, functions, view)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
