package expo.modules.anooncallscreen

import android.app.Activity
import android.os.Build
import android.os.SystemClock
import android.view.WindowManager

// State shared by the module, the notification and CallActionReceiver.
object CallScreenState {
  // What JavaScript last asked of setShowOverLockScreen.
  @Volatile var jsOn = false
  // elapsedRealtime until which the call rings; 0 when none does.
  @Volatile var ringingUntil = 0L
  @Volatile var pendingDecline: String? = null
  @Volatile var pendingDeclineAt = 0L
  @Volatile private var declineListener: ((String) -> Unit)? = null

  fun setDeclineListener(listener: ((String) -> Unit)?) {
    declineListener = listener
  }

  fun recordDecline(callId: String) {
    pendingDecline = callId
    pendingDeclineAt = SystemClock.elapsedRealtime()
    declineListener?.invoke(callId)
  }

  // Shows the activity over the lock screen and turns the screen on when on, or while a call rings.
  fun apply(activity: Activity, on: Boolean) {
    val show = on || SystemClock.elapsedRealtime() < ringingUntil
    activity.runOnUiThread {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        activity.setShowWhenLocked(show)
        activity.setTurnScreenOn(show)
      } else {
        @Suppress("DEPRECATION")
        val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        if (show) activity.window.addFlags(flags) else activity.window.clearFlags(flags)
      }
    }
  }
}
