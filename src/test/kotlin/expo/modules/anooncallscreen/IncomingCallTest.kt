/*
 * Checks what showIncomingCall and its async form post: the notification's channel, texts,
 * actions, full-screen link and flags. It also checks the refusal without notification permission
 * and the caller's photo fetched from a MockWebServer. The remaining tests cover cancelling and
 * the activity that Answer starts. Each test makes a new HostApp and server, so the tray starts
 * empty.
 */
package expo.modules.anooncallscreen

import android.app.Activity
import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import java.time.Duration
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
  private val phone = HostApp()
  private val host = phone.host
  private val server = MockWebServer()

  @After
  fun stop() = server.shutdown()

  @Test
  fun showIncomingCallPostsAFullScreenCallStyleNotification() {
    // The label set here is expected as the middle action when the call is shown with its last
    // argument true.
    host.call("setCallLabels", "Video")
    host.call("showIncomingCall", "a&b=1", "Anna", "Calling", true)

    val n = phone.tray.single()
    assertEquals("calls_v2", n.channelId)
    assertEquals("Anna", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("Calling", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertEquals(listOf("Decline", "Video", "Answer"), n.actions.map { it.title.toString() })
    // The callId is percent-encoded in the link, with & as %26 and = as %3D, so callIdOf still
    // reads back a&b=1.
    assertEquals("dravifen://incoming-call?callId=a%26b%3D1&action=open", phone.uriOf(n.fullScreenIntent).toString())
    // The mask keeps only the two flags under test, so any other flags on the notification don't
    // affect the check.
    assertEquals(Notification.FLAG_INSISTENT or Notification.FLAG_ONGOING_EVENT, n.flags and (Notification.FLAG_INSISTENT or Notification.FLAG_ONGOING_EVENT))
  }

  @Test
  fun withoutNotificationPermissionNothingIsPosted() {
    phone.permit(false)
    // The sync form throws. The async form instead settles its promise as rejected with code
    // ERR_INCOMING_CALL, and AsyncCall.toString renders that as "rejected code message".
    assertThrows(IllegalStateException::class.java) { host.call("showIncomingCall", "p1", "Anna", "Calling", false) }
    assertEquals("rejected ERR_INCOMING_CALL POST_NOTIFICATIONS not granted",
      host.call("showIncomingCallAsync", "p2", "Anna", "Calling", false, null).toString())
    assertEquals(emptyList<Any>(), phone.tray)
  }

  @Test
  fun showIncomingCallAsyncCarriesTheCallersPhoto() {
    // A 3x2 red bitmap is PNG-encoded into the response body. The large icon must decode back to
    // the same size and to red at pixel (0, 0).
    val photo = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
    server.enqueue(MockResponse().setBody(Buffer().also { photo.compress(Bitmap.CompressFormat.PNG, 100, it.outputStream()) }))

    // The icon is read right after the call settles, so the photo is expected to be in place
    // before the promise resolves.
    assertEquals("resolved", host.call("showIncomingCallAsync", "f1", "Anna", "Calling", false, server.url("/anna.png").toString()).toString())

    val icon = phone.tray.single().getLargeIcon().loadDrawable(phone.app) as BitmapDrawable
    assertEquals(listOf(3, 2, Color.RED), icon.bitmap.let { listOf(it.width, it.height, it.getPixel(0, 0)) })
  }

  @Test
  fun cancelRemovesTheCallEvenWhileItsPhotoLoads() {
    host.call("showIncomingCall", "c1", "Anna", "Calling", false)
    host.call("cancelIncomingCall", "c1")
    assertEquals(emptyList<Any>(), phone.tray)

    val photoServed = CountDownLatch(1)
    // The dispatcher holds the photo request until the latch opens, so the cancel below runs while
    // the photo still loads. The answer is a 404, so no photo arrives.
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(404).also { photoServed.await() }
    }
    // start returns at once, and await later waits up to 30 s for the call to settle.
    val call = host.start("showIncomingCallAsync", "c2", "Anna", "Calling", false, server.url("/anna.png").toString())
    ShadowSystemClock.advanceBy(Duration.ofMillis(1))
    host.call("cancelIncomingCall", "c2")
    photoServed.countDown()
    // The call is expected to resolve and the tray to stay empty. A cancel made during the photo
    // load must not be undone when the load ends.
    assertEquals("resolved", call.await().toString())
    assertEquals(emptyList<Any>(), phone.tray)
  }

  @Test
  fun answerStartsTheLaunchActivityWithTheLink() {
    host.call("showIncomingCall", "x1", "Anna", "Calling", false)
    val started = phone.tap("x1", "answer")!!
    // The started activity is the launcher component that HostApp registered, and its data is the
    // link with action=answer.
    assertEquals(Activity::class.java.name, started.component!!.className)
    assertEquals("dravifen://incoming-call?callId=x1&action=answer", started.dataString)
  }
}
