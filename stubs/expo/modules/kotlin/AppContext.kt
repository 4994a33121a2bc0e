// Stand-in for Expo's module runtime (expo-modules-core), which needs React Native's host and
// can't run on a JVM: only the members that the module calls, filled in by ModuleHost.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?) {
  @Volatile var currentActivity: Activity? = null
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
