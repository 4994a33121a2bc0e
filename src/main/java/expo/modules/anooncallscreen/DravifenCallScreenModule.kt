package expo.modules.anooncallscreen

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.SystemClock
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class DravifenCallScreenModule : Module() {
  override fun definition() =
    ModuleDefinition {
      Name("DravifenCallScreen")
      Events("onCallDecline")
      OnCreate {
        CallScreenState.setDeclineListener { callId ->
          sendEvent("onCallDecline", mapOf("callId" to callId))
        }
      }
      OnDestroy {
        // Cleared so the shared state keeps no listener that sends events through a destroyed
        // module.
        CallScreenState.setDeclineListener(null)
      }
      // Shows the activity over the lock screen when JavaScript asked for it or a call rings.
      OnActivityEntersForeground {
        appContext.currentActivity?.let { CallScreenState.apply(it, CallScreenState.jsOn) }
      }

      // Returns the pending decline if it is less than a minute old. This is
      // taken, not peeked, so the same decline is never handed out twice.
      Function("takePendingDecline") {
        val decline = CallScreenState.pendingDecline
        // elapsedRealtime keeps counting during deep sleep, so the one-minute limit still holds if
        // the device slept after the decline.
        val fresh = SystemClock.elapsedRealtime() - CallScreenState.pendingDeclineAt < 60_000
        // Cleared whether or not it is fresh, so a stale decline is dropped too. With
        // pendingDeclineAt at 10_000 and now at 75_000, the age is 65_000 ms, which is not under
        // 60_000, so null is returned.
        CallScreenState.pendingDecline = null
        if (fresh) decline else null
      }

      // Applies to the current activity only when there is one.
      Function("setShowOverLockScreen") { on: Boolean ->
        CallScreenState.jsOn = on
        // Switching off also ends any ringing window set by markRinging.
        if (!on) CallScreenState.ringingUntil = 0L
        appContext.currentActivity?.let { activity ->
          CallScreenState.apply(activity, on)
        }
      }

      // Marks the call as ringing for the next minute.
      Function("markRinging") {
        // For example, at 5_000 ms this sets ringingUntil to 65_000.
        CallScreenState.ringingUntil = SystemClock.elapsedRealtime() + 60_000
      }

      // Posts the incoming-call notification.
      Function("showIncomingCall") { callId: String, name: String, body: String, withVideo: Boolean ->
        val context = appContext.reactContext?.applicationContext
          ?: throw IllegalStateException("no react context")
        IncomingCallNotification.show(context, callId, name, body, withVideo)
      }

      // Posts the incoming-call notification with the caller's photo, which is
      // loaded on a worker thread; the promise settles once that is done.
      AsyncFunction("showIncomingCallAsync") { callId: String, name: String, body: String,
          withVideo: Boolean, photoUrl: String?, promise: Promise ->
        val context = appContext.reactContext?.applicationContext
        if (context == null) {
          promise.reject("ERR_NO_CONTEXT", "no react context", null)
          return@AsyncFunction
        }
        // Taken before the photo is loaded.
        val receivedAt = SystemClock.elapsedRealtime()

        // Checked here so a failure rejects before the worker starts.
        try {
          IncomingCallNotification.checkCanPost(context)
        } catch (e: Exception) {
          promise.reject("ERR_INCOMING_CALL", e.message ?: e.javaClass.simpleName, e)
          return@AsyncFunction
        }

        // Runs off the calling thread because the photo load may block. Each path settles the
        // promise once.
        Thread({
          try {
            val photo = CallerPhoto.load(photoUrl)
            IncomingCallNotification.show(context, callId, name, body, withVideo, photo, receivedAt)
            // Resolved once the notification is up.
            promise.resolve(null)
          } catch (t: Throwable) {
            // Catches Throwable, not just Exception, so any failure still settles the promise.
            promise.reject("ERR_INCOMING_CALL", t.message ?: t.javaClass.simpleName, t)
          }
        }, "dravifen-incoming-call").start()
      }

      Function("setCallLabels") { answerVideoLabel: String ->
        IncomingCallNotification.answerVideoLabel = answerVideoLabel
      }

      // The endpoint the decline posts to.
      Function("setDeclineUrl") { callId: String, url: String ->
        IncomingCallNotification.setDeclineUrl(callId, url)
      }

      Function("cancelIncomingCall") { callId: String ->
        val context = appContext.reactContext?.applicationContext ?: return@Function
        IncomingCallNotification.cancel(context, callId)
      }

      // Below API 34, or without a context, this reports true.
      Function("canUseFullScreenIntent") {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return@Function true
        val context = appContext.reactContext ?: return@Function true
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.canUseFullScreenIntent()
      }

      // True when the keyguard is actually up.
      Function("isLocked") {
        val context = appContext.reactContext ?: return@Function false
        val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        keyguard.isKeyguardLocked
      }
    }
}
