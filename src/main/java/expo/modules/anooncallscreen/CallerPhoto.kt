package expo.modules.anooncallscreen

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL

// The caller's photo for the notification; null when there is none or it can't be had, and the
// call then rings without it.
object CallerPhoto {
  private const val TIMEOUT_MS = 10_000

  fun load(url: String?): Bitmap? {
    if (url.isNullOrBlank()) return null
    return try {
      val connection = URL(url).openConnection() as HttpURLConnection
      connection.connectTimeout = TIMEOUT_MS
      connection.readTimeout = TIMEOUT_MS
      try {
        connection.inputStream.use { BitmapFactory.decodeStream(it) }
      } finally {
        connection.disconnect()
      }
    } catch (e: Exception) {
      null
    }
  }
}
