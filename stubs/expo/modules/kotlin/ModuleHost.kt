// Stand-in for the part of Expo's runtime that a React Native app hosts: loads the module that
// expo-module.config.json registers, runs its lifecycle, calls its functions by name as
// JavaScript would, settles async calls and records the events that the module sends.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class ModuleHost(context: Context, config: File = File("expo-module.config.json")) {
  val appContext = AppContext(context)
  val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  private val module = Class.forName(
    JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules").getString(0)
  ).getDeclaredConstructor().newInstance() as Module
  private val definition: ModuleDefinition

  init {
    module.appContext = appContext
    module.onEvent = { name, body -> synchronized(events) { events += name to body } }
    definition = module.definition()
    definition.onCreate.forEach { it() }
  }

  fun destroy() = definition.onDestroy.forEach { it() }

  fun foreground() = definition.onForeground.forEach { it() }

  // A function's result, or for an async function its settled call; throws what the function throws.
  fun call(name: String, vararg args: Any?): Any? {
    if (name in definition.asyncFunctions) return start(name, *args).await()
    val function = definition.functions[name] ?: throw NoSuchMethodException("no function $name")
    // Unit reaches JavaScript as null.
    return function(args.toList()).takeUnless { it == Unit }
  }

  // Starts an async function and returns at once; await() waits until it settles.
  fun start(name: String, vararg args: Any?): AsyncCall =
    AsyncCall().also { definition.asyncFunctions.getValue(name)(args.toList(), it) }

  class AsyncCall : Promise {
    private val settled = CountDownLatch(1)
    @Volatile var code: String? = null
    @Volatile var message: String? = null

    override fun resolve(value: Any?) = settled.countDown()

    override fun reject(code: String, message: String?, cause: Throwable?) {
      this.code = code
      this.message = message
      settled.countDown()
    }

    fun await(): AsyncCall = apply { check(settled.await(30, TimeUnit.SECONDS)) { "never settled" } }

    override fun toString() = if (code == null) "resolved" else "rejected $code $message"
  }
}
