/*
 * Takes a decline end to end. Each test rings a call through the module and taps Decline on its
 * notification. It then checks the tray, the events sent to JavaScript, what a MockWebServer
 * received and what takePendingDecline hands out. Each test gets a new HostApp and server, and the
 * server is shut down after it.
 */
package expo.modules.anooncallscreen

import android.os.Looper
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeclineTest {
  private val phone = HostApp()
  private val host = phone.host
  private val server = MockWebServer()

  @After
  fun stop() = server.shutdown()

  private fun ringAndDecline(callId: String) {
    host.call("showIncomingCall", callId, "Anna", "Calling", false)
    phone.tap(callId, "decline")
  }

  @Test
  fun declineFromTheNotificationReachesJavaScriptAndTheServer() {
    // A self-signed certificate for localhost serves HTTPS, and the default socket factory trusts
    // that certificate. This lets HttpsURLConnection complete the handshake with the mock server.
    val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
    HttpsURLConnection.setDefaultSSLSocketFactory(
      HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
    )
    server.enqueue(MockResponse())
    // The URL is set under the same callId before the call rings, so the test expects the
    // decline's post to go here.
    host.call("setDeclineUrl", "d1", server.url("/decline").toString())

    ringAndDecline("d1")

    assertEquals(emptyList<Any>(), phone.tray)
    assertEquals(listOf("onCallDecline" to mapOf("callId" to "d1")), host.events)
    // The post runs on the receiver's own thread, after tap has returned, so this waits up to 10
    // s. A null result fails at the !!.
    val request = server.takeRequest(10, TimeUnit.SECONDS)!!
    assertEquals("POST", request.method)
    assertEquals("application/json", request.getHeader("Content-Type"))
    assertEquals("""{"callId":"d1"}""", request.body.readUtf8())
    // A pending decline is handed out once: the second take gives null.
    assertEquals("d1", host.call("takePendingDecline"))
    assertNull(host.call("takePendingDecline"))
  }

  @Test
  fun anHttpAddressIsNotStored() {
    // This server speaks plain http, and the test expects no request to arrive within a second.
    host.call("setDeclineUrl", "d2", server.url("/decline").toString())
    ringAndDecline("d2")
    assertNull(server.takeRequest(1, TimeUnit.SECONDS))
  }

  @Test
  fun aDeclineOverAMinuteOldIsNotHandedOut() {
    ringAndDecline("d3")
    // Advancing 61 s passes the one-minute limit named by the test.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
    assertNull(host.call("takePendingDecline"))
  }

  @Test
  fun afterDestroyADeclineSendsNoEventButStaysPending() {
    // The module is destroyed before the call rings. The test then expects no onCallDecline event,
    // while the decline can still be taken.
    host.destroy()
    ringAndDecline("d4")
    assertEquals(emptyList<Any>(), host.events)
    assertEquals("d4", host.call("takePendingDecline"))
  }
}
