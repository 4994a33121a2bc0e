/*
 * Posts and withdraws a full-screen incoming-call notification that rings on the ringtone stream,
 * keeping per-call state in two concurrent maps. show checks that posting is allowed. It then
 * builds open and answer activity intents, an optional video-answer intent and a decline broadcast
 * to CallActionReceiver, and posts a CallStyle notification that expires after TIMEOUT_MS. cancel
 * records when a call was cancelled, so a show requested earlier but run later is dropped, both
 * before building and after posting. setDeclineUrl must run before show for its URL to reach the
 * decline intent.
 */
package expo.modules.anooncallscreen

import android.app.ActivityOptions
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import java.util.concurrent.ConcurrentHashMap

// Уведомление о входящем звонке в стиле CallStyle с полноэкранным интентом.
object IncomingCallNotification {
  /**
   * Android fixes a channel's sound, vibration and importance once it exists, so changing those
   * settings needs a new id here.
   */
  private const val CHANNEL_ID = "calls_v2"
  /**
   * Used both for the notification's own timeout and for CallScreenState.ringingUntil, so the two
   * expire together.
   */
  private const val TIMEOUT_MS = 60_000L

  // Подпись кнопки ответа с видео; задаётся извне.
  @Volatile var answerVideoLabel: String = "С видео"

  // Время отмены (elapsedRealtime) по callId: show() не показывает звонок, отменённый после requestedAt.
  private val cancelledAt = ConcurrentHashMap<String, Long>()
  /**
   * Decline URLs by callId, read only when show builds the decline intent and removed by cancel.
   */
  private val declineUrls = ConcurrentHashMap<String, String>()

  /**
   * The same callId always maps to the same id, which lets show replace and cancel remove that
   * call's notification.
   */
  private fun notificationId(callId: String): Int = "call:$callId".hashCode()

  private fun ensureChannel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // An existing channel is left untouched, so edits below only affect installs where the channel
    // has not been created yet.
    if (manager.getNotificationChannel(CHANNEL_ID) != null) return
    val channel = NotificationChannel(CHANNEL_ID, "Входящие звонки", NotificationManager.IMPORTANCE_HIGH).apply {
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      enableVibration(true)
      vibrationPattern = longArrayOf(300, 700, 900, 700)
      setSound(
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
      )
      setBypassDnd(true)
    }
    manager.createNotificationChannel(channel)
  }

  // Интент запуска приложения с deep link dravifen://incoming-call; на API 34+ разрешает запуск активности из фона.
  private fun pendingIntent(context: Context, callId: String, action: String, requestCode: Int): PendingIntent {
    // Throws when the package has no launcher activity, which aborts show before anything is
    // posted.
    val base = context.packageManager.getLaunchIntentForPackage(context.packageName)
      ?: throw IllegalStateException("no launch intent for ${context.packageName}")
    val intent = Intent(base).apply {
      setAction(Intent.ACTION_VIEW)
      // The callId is URL-encoded so characters such as & or = cannot break the query. The action
      // value is one of open, answer or answer-video.
      data = Uri.parse("dravifen://incoming-call?callId=${Uri.encode(callId)}&action=$action")
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
    // On API 34 and later, background activity starts from this PendingIntent must be allowed
    // explicitly, or the full-screen and answer taps could be blocked.
    val options = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      ActivityOptions.makeBasic().apply {
        setPendingIntentCreatorBackgroundActivityStartMode(
          ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
        )
      }.toBundle()
    } else null
    // Each action gets its own request code, so FLAG_UPDATE_CURRENT only refreshes the intent for
    // that same call and action.
    return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT, options)
  }

  private fun declineIntent(context: Context, callId: String, requestCode: Int): PendingIntent =
    Intent(context, CallActionReceiver::class.java).apply {
      // The URL is copied into the extra when show builds the intent, so a later setDeclineUrl
      // does not affect an already posted notification.
      action = "expo.modules.anooncallscreen.DECLINE"
      putExtra("callId", callId)
      // Адрес отклонения звонка, если он был задан через setDeclineUrl.
      declineUrls[callId]?.let { putExtra("declineUrl", it) }
    }.let { intent -> PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }

  // Ресурс notification_icon, если он есть, иначе иконка приложения.
  private fun smallIcon(context: Context): Int {
    val custom = context.resources.getIdentifier("notification_icon", "drawable", context.packageName)
    return if (custom != 0) custom else context.applicationInfo.icon
  }

  fun setDeclineUrl(callId: String, url: String) {
    // Принимаются только https-адреса.
    if (url.startsWith("https://")) declineUrls[callId] = url
  }

  // Бросает IllegalStateException, если уведомления показать нельзя.
  fun checkCanPost(context: Context) {
    // Before API 33 no runtime permission exists, so only the app-level enabled switch is checked.
    check(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED) { "POST_NOTIFICATIONS not granted" }
    check(NotificationManagerCompat.from(context).areNotificationsEnabled()) { "notifications disabled" }
  }

  fun show(context: Context, callId: String, title: String, body: String, video: Boolean, photo: Bitmap? = null, requestedAt: Long = Long.MAX_VALUE) {
    if (CallScreenState.pendingDecline == callId) return
    // With the default requestedAt of Long.MAX_VALUE this never skips. With requestedAt 4000 and a
    // cancel at 5000, 5000 > 4000 and the call is dropped. A cancel at 3000 lets it show.
    if ((cancelledAt[callId] ?: Long.MIN_VALUE) > requestedAt) return
    val manager = NotificationManagerCompat.from(context)
    checkCanPost(context)
    // Set only after checkCanPost succeeds, so a failed permission check leaves ringingUntil
    // unchanged.
    CallScreenState.ringingUntil = SystemClock.elapsedRealtime() + TIMEOUT_MS
    ensureChannel(context)
    val id = notificationId(callId)
    // Four consecutive request codes per call: for id 10 they are 40 for open, 41 for answer, 42
    // for decline and 43 for answer-video. The multiplication wraps on Int overflow.
    val base = id * 4
    val open = pendingIntent(context, callId, "open", base)
    val answer = pendingIntent(context, callId, "answer", base + 1)
    val decline = declineIntent(context, callId, base + 2)
    val person = Person.Builder().setName(title).setImportant(true).apply {
      if (photo != null) setIcon(IconCompat.createWithBitmap(photo))
    }.build()
    val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    val builder = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(smallIcon(context))
      .setContentTitle(title)
      .setContentText(body)
      .setLargeIcon(photo)
      .setStyle(NotificationCompat.CallStyle.forIncomingCall(person, decline, answer))
      .addPerson(person)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setAutoCancel(false)
      .setFullScreenIntent(open, true)
      .setContentIntent(open)
      .setTimeoutAfter(TIMEOUT_MS)
      .setSound(ringtone, AudioManager.STREAM_RING)
      .setVibrate(longArrayOf(300, 700, 900, 700))
    // The video-answer button is an extra plain action added next to the CallStyle answer and
    // decline buttons.
    if (video) builder.addAction(0, answerVideoLabel, pendingIntent(context, callId, "answer-video", base + 3))
    val notification = builder.build()
    // FLAG_INSISTENT repeats the sound until the notification is cancelled or the user acts on it.
    notification.flags = notification.flags or NotificationCompat.FLAG_INSISTENT
    // Removing any earlier notification for this call makes the notify a fresh post rather than an
    // update.
    manager.cancel(id)
    manager.notify(id, notification)
    // Звонок могли отменить, пока уведомление собиралось.
    if ((cancelledAt[callId] ?: Long.MIN_VALUE) > requestedAt) {
      // Undoes the post when cancel ran after the first check, and clears the ringing deadline
      // this call set.
      manager.cancel(id)
      CallScreenState.ringingUntil = 0L
    }
  }

  fun cancel(context: Context, callId: String) {
    // Stores the cancel time that show compares with requestedAt, on both sides of posting.
    cancelledAt[callId] = SystemClock.elapsedRealtime()
    declineUrls.remove(callId)
    NotificationManagerCompat.from(context).cancel(notificationId(callId))
    CallScreenState.ringingUntil = 0L
  }
}
