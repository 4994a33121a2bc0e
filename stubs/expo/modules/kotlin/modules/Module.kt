// Stand-in for Expo's module runtime (expo-modules-core), which needs React Native's host and
// can't run on a JVM: the module base class and the definition DSL in the forms that the module
// uses. ModuleHost runs what a definition holds.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

@Suppress("UNCHECKED_CAST")
abstract class Module {
  lateinit var appContext: AppContext
  internal var onEvent: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = onEvent(name, body)

  // Overloads that take arguments; arguments arrive untyped, as from JavaScript, and a wrong type
  // fails in the body's cast.
  fun <A, R> ModuleDefinition.Function(name: String, body: (A) -> R) {
    functions[name] = { args -> body(args[0] as A) }
  }

  fun <A, B, R> ModuleDefinition.Function(name: String, body: (A, B) -> R) {
    functions[name] = { args -> body(args[0] as A, args[1] as B) }
  }

  fun <A, B, C, D, R> ModuleDefinition.Function(name: String, body: (A, B, C, D) -> R) {
    functions[name] = { args -> body(args[0] as A, args[1] as B, args[2] as C, args[3] as D) }
  }

  fun <A, B, C, D, E> ModuleDefinition.AsyncFunction(name: String, body: (A, B, C, D, E, Promise) -> Unit) {
    asyncFunctions[name] = { args, promise ->
      body(args[0] as A, args[1] as B, args[2] as C, args[3] as D, args[4] as E, promise)
    }
  }
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  val onCreate = mutableListOf<() -> Unit>()
  val onDestroy = mutableListOf<() -> Unit>()
  val onForeground = mutableListOf<() -> Unit>()
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

  init { block() }

  // The host needs neither the name nor the list of events.
  fun Name(name: String) = Unit
  fun Events(vararg names: String) = Unit
  fun OnCreate(body: () -> Unit) { onCreate += body }
  fun OnDestroy(body: () -> Unit) { onDestroy += body }
  fun OnActivityEntersForeground(body: () -> Unit) { onForeground += body }
  fun <R> Function(name: String, body: () -> R) { functions[name] = { body() } }
}
