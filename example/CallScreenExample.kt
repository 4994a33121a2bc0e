// The host app's part, and no more, run under Robolectric: it loads the module through the
// stand-in of Expo's runtime (stubs/), starts the app's launch activity (a plain Activity that
// stands in for the app's own), grants POST_NOTIFICATIONS, then runs a file of calls, a step a
// line (see example/calls.txt). Run: mvn -q test -Dtest=CallScreenExample -Dcalls=example/calls.txt
package expo.modules.anooncallscreen

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import expo.modules.kotlin.ModuleHost
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

// The app around the module: its launcher activity, its permission and the module's host.
class HostApp {
  /**
   * This is the application Robolectric built for the test; every shadow below and the
   * notification tray are read from it.
   */
  val app = RuntimeEnvironment.getApplication()
  val activity: Activity
  val host: ModuleHost

  init {
    // This registers a launcher component named after plain Activity, so that the package manager
    // has a launch activity to resolve. IncomingCallTest expects the Answer action to start this
    // class.
    val launcher = ComponentName(app.packageName, Activity::class.java.name)
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(
      launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
    )
    // The permission is granted before the module loads, so posting is allowed from the start.
    // permit(false) in the tests and deny/grant lines in the calls file change it later.
    permit(true)
    // setup() drives the activity through create, start and resume, so the module is handed a
    // resumed activity.
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // The ModuleHost constructor already runs the module's onCreate handlers. The current activity
    // is set only after that, so those handlers see no activity.
    host = ModuleHost(app).apply { appContext.currentActivity = activity }
  }

  /**
   * Both branches return Unit, so the example prints no result line for deny and grant.
   */
  fun permit(granted: Boolean) =
    if (granted) shadowOf(app).grantPermissions(POST_NOTIFICATIONS) else shadowOf(app).denyPermissions(POST_NOTIFICATIONS)

  /**
   * The tray is read anew on each access, so it reflects every post and cancel made since the last
   * read.
   */
  val tray: List<Notification>
    get() = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications.map { it.notification }

  /**
   * Robolectric's PendingIntent shadow keeps the Intent it was made from, and its data URI carries
   * the call and the action. A null intent gives null.
   */
  fun uriOf(intent: PendingIntent?) = intent?.let { shadowOf(it).savedIntent.data }

  /**
   * Calls are matched by the decoded callId parameter of the full-screen URI. For callId "a&b=1"
   * the URI holds a%26b%3D1, and this returns a&b=1.
   */
  fun callIdOf(notification: Notification) = uriOf(notification.fullScreenIntent)?.getQueryParameter("callId")

  // The user taps an action of the call's notification; gives the activity that it started, if any.
  fun tap(callId: String, action: String): Intent? {
    // When no notification carries the callId, first throws NoSuchElementException, and the
    // example prints it as a "!!" line.
    val notification = tray.first { callIdOf(it) == callId }
    // "open" uses the content intent. Any other name takes the first action intent that matches,
    // and first throws when the notification has no such action.
    val intent = if (action == "open") notification.contentIntent else notification.actions.map { it.actionIntent }.first {
      // Decline is told apart by being a broadcast PendingIntent. The other actions are told apart
      // by the action parameter of their URI.
      if (action == "decline") it.isBroadcast else uriOf(it)?.getQueryParameter("action") == action
    }
    // send() only queues the broadcast or activity start. Idling the main looper delivers it, so
    // the receiver has run before tap returns.
    intent.send()
    shadowOf(Looper.getMainLooper()).idle()
    // This returns, and removes, the next activity start the app recorded. It is null when the
    // tapped intent started none.
    return shadowOf(app).nextStartedActivity
  }
}

@RunWith(RobolectricTestRunner::class)
class CallScreenExample {
  @Test
  fun run() {
    val phone = HostApp()
    val host = phone.host
    var eventsShown = 0
    var logShown = 0
    // The file is read line by line, and each line is one step run against the same phone and
    // host.
    File(System.getProperty("calls") ?: "example/calls.txt").forEachLine { line ->
      val words = Regex("\"([^\"]*)\"|\\S+").findAll(line).map { word ->
        word.groups[1]?.value ?: when (word.value) { "true" -> true; "false" -> false; "null" -> null; else -> word.value }
      }.toList()
      // Quoted text stays a string, even "true". Bare true, false and null become Boolean or null,
      // and any other bare word, numbers included, stays a string. For example, showIncomingCall
      // x1 "Caller One" Calling false gives [showIncomingCall, x1, Caller One, Calling, false].
      // Blank lines and # comments are skipped.
      if (words.isEmpty() || line.trimStart().startsWith("#")) return@forEachLine
      val command = words[0] as String
      val args = words.drop(1)
      // Any exception in a step prints as "command !! message" and the run goes on with the next
      // line. This covers a missing argument, an unknown function name and a failing module call.
      try {
        // wait advances the main looper's clock by that many milliseconds and runs whatever comes
        // due.
        val result = when (command) {
          "tap" -> phone.tap(args[0] as String, args[1] as String)?.data ?: "no activity"
          "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((args[0] as String).toLong()))
          "lock", "unlock" -> shadowOf(phone.app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(command == "lock")
          "deny", "grant" -> phone.permit(command == "grant")
          "foreground" -> host.foreground()
          "destroy" -> host.destroy()
          "screen" -> shadowOf(phone.activity).let { "showWhenLocked=${it.showWhenLocked} turnScreenOn=${it.turnScreenOn}" }
          "tray" -> phone.tray.let { tray -> "${tray.size} notification(s)" + tray.joinToString("") { n ->
            val icon = n.getLargeIcon()?.loadDrawable(phone.app)?.let { "${it.intrinsicWidth}x${it.intrinsicHeight}" }
            "\n  call ${phone.callIdOf(n)} on ${n.channelId}: \"${n.extras.getCharSequence(Notification.EXTRA_TITLE)}\" " +
              "\"${n.extras.getCharSequence(Notification.EXTRA_TEXT)}\" actions=${n.actions?.map { it.title }} " +
              "fullScreen=${phone.uriOf(n.fullScreenIntent)} insistent=${n.flags and Notification.FLAG_INSISTENT != 0} " +
              "ongoing=${n.flags and Notification.FLAG_ONGOING_EVENT != 0} timeout=${n.timeoutAfter} largeIcon=${icon ?: "none"}"
          } }
          else -> host.call(command, *args.toTypedArray())
        }
        // Steps that yield Unit print nothing. host.call turns Unit into null, though, so a module
        // function without a result prints "-> null".
        if (result != Unit) println("$command -> $result")
      } catch (e: Exception) {
        println("$command !! ${e.message}")
      }
      // Only the events recorded since the last step are printed, so each event appears once,
      // after the step that caused it.
      host.events.drop(eventsShown).forEach { (name, body) -> println("event $name $body") }
      eventsShown = host.events.size
      // What the decline's post wrote to logcat, once it is done.
      val log = ShadowLog.getLogsForTag("CallActionReceiver")
      // Only the count already shown is kept, so entries that the receiver's thread logs late are
      // printed after a later line.
      log.drop(logShown).forEach { println("logcat ${it.msg}" + (it.throwable?.let { t -> ": $t" } ?: "")) }
      logShown = log.size
    }
  }
}
