/*
 * Checks the showWhenLocked and turnScreenOn values that the module sets on the current activity,
 * read back from Robolectric's shadow. They are set directly by setShowOverLockScreen and also by
 * markRinging. The tests expect markRinging to last a minute and to take effect when the app comes
 * to the foreground. isLocked is checked against the shadow keyguard.
 */
package expo.modules.anooncallscreen

import android.app.KeyguardManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockScreenTest {
  private val phone = HostApp()
  private val host = phone.host

  private fun screen() = shadowOf(phone.activity).let { listOf(it.showWhenLocked, it.turnScreenOn) }

  @Test
  fun setShowOverLockScreenSwitchesTheCurrentActivity() {
    host.call("setShowOverLockScreen", true)
    assertEquals(listOf(true, true), screen())
    host.call("setShowOverLockScreen", false)
    assertEquals(listOf(false, false), screen())
  }

  @Test
  fun markRingingShowsTheActivityInForegroundForAMinute() {
    // foreground() runs the module's foreground handlers, which is where the ringing state is
    // expected to be applied.
    host.call("markRinging")
    host.foreground()
    assertEquals(listOf(true, true), screen())
    // After 61 s the ringing minute is expected to be over, so the next foreground turns both
    // values off.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
    host.foreground()
    assertEquals(listOf(false, false), screen())
  }

  @Test
  fun switchingOffEndsTheRingingMinute() {
    host.call("markRinging")
    // Switching off is expected to end the ringing as well, since a foreground right after shows
    // both values off.
    host.call("setShowOverLockScreen", false)
    host.foreground()
    assertEquals(listOf(false, false), screen())
  }

  @Test
  fun isLockedAndCanUseFullScreenIntentFollowTheSystem() {
    val keyguard = shadowOf(phone.app.getSystemService(KeyguardManager::class.java))
    keyguard.setKeyguardLocked(true)
    assertEquals(true, host.call("isLocked"))
    keyguard.setKeyguardLocked(false)
    assertEquals(false, host.call("isLocked"))
    // Robolectric's system answers false, where the module's own fallback is true.
    assertEquals(false, host.call("canUseFullScreenIntent"))
  }
}
