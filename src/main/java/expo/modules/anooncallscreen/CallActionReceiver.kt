/*
 * Handles the Decline tap of a call's notification. It removes that notification, then records the
 * decline in CallScreenState, which hands the callId to any registered listener. Only when the
 * intent carries a decline URL does it post {"callId": id} as JSON to that URL, on a thread of its
 * own.
 */
package expo.modules.anooncallscreen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// The Decline action of the incoming-call notification.
class CallActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // An intent without a callId is ignored entirely: nothing is cancelled, recorded or posted.
    val callId = intent.getStringExtra("callId") ?: return
    val declineUrl = intent.getStringExtra("declineUrl")
    // Cancelling and recording come before the network step, so both happen even when no URL is
    // set or the post fails.
    IncomingCallNotification.cancel(context, callId)
    CallScreenState.recordDecline(callId)
    if (declineUrl == null) return
    // The post runs off the main thread; goAsync keeps the receiver alive until it is done.
    val result = goAsync()
    Thread({
      try {
        val connection = URL(declineUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(JSONObject(mapOf("callId" to callId)).toString().toByteArray()) }
        // Reading responseCode sends the request and waits for the answer, so any status counts as
        // posted. A failure to connect or a timeout lands in the catch instead.
        Log.i(TAG, "decline of $callId posted: HTTP ${connection.responseCode}")
        connection.disconnect()
      } catch (e: Exception) {
        Log.w(TAG, "decline of $callId not posted", e)
      } finally {
        // finish runs in finally, so the broadcast is released whether the post succeeded or
        // threw.
        result.finish()
      }
    }, "dravifen-decline").start()
  }

  private companion object {
    const val TAG = "CallActionReceiver"
    /**
     * The limit is used for both the connect and the read, so a stalled server holds the thread
     * for at most about 10 s in each phase.
     */
    const val TIMEOUT_MS = 10_000
  }
}
