/*
 * Exercises IdentityImageCache against the local media server. It stores served images under a
 * fixed file-name form in filesDir/identity-images, lists and removes them, and answers 0 for any
 * download it refuses. It also turns images into round 256-pixel PNG notification avatars in a
 * pruned cache folder, and rewrites an already posted notification into a conversation with a
 * person, shortcut and messaging style. Server request counts show when a cached file is reused
 * instead of fetched again.
 */
package com.dorlavan.app

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.content.pm.ShortcutManagerCompat
import com.dorlavan.stubs.ReactBridgeStandIn.Companion.postNotification
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class IdentityImageCacheTest : AppTest() {
  /**
   * Sixteen hex characters plus .img is the accepted form. Names like "../abc.img" and "face.img"
   * are refused further down.
   */
  private val name = "0123456789abcdef.img"

  private fun serveImage(file: String, color: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): ByteArray {
    val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    // The exact bytes are returned so tests can compare them with the stored size.
    val bytes = ByteArrayOutputStream().also { bitmap.compress(format, 90, it) }.toByteArray()
    File(served, file).writeBytes(bytes)
    return bytes
  }

  private fun cacheDir() = File(app.filesDir, "identity-images")

  /**
   * Asks for an avatar with a one-megabyte cap and returns the file URI, or null when refused.
   */
  private fun avatar(fileName: String = name, file: String = "face.png") =
    call("IdentityImageCache", "prepareNotificationAvatar", fileName, "${server.http}/files/$file", 1_000_000.0).value as String?

  @Test
  fun storesListsAndRemovesServedImages() {
    val bytes = serveImage("face.jpg", Color.RED)
    val url = "${server.http}/files/face.jpg"
    // The answer is the stored byte count, equal to what the server sent, so the file is kept
    // unchanged.
    assertEquals(bytes.size.toLong(), call("IdentityImageCache", "store", name, url, 1_000_000.0, false).value)
    @Suppress("UNCHECKED_CAST")
    val listed = call("IdentityImageCache", "list").value as List<Map<String, Any?>>
    assertEquals(name, listed.single()["fileName"])
    assertEquals(bytes.size.toLong(), listed.single()["bytes"])
    assertEquals(File(cacheDir(), name).lastModified(), listed.single()["savedAt"])
    val requests = server.requests.size
    // A second store of the same name answers the same size without a new server request.
    assertEquals(bytes.size.toLong(), call("IdentityImageCache", "store", name, url, 1_000_000.0, false).value)
    assertEquals(requests, server.requests.size)
    assertEquals(cacheDir().canonicalPath, call("IdentityImageCache", "getDirectory").value)
    assertEquals(true, call("IdentityImageCache", "remove", name).value)
    // Removing a missing file still answers true.
    assertEquals(true, call("IdentityImageCache", "remove", name).value)
    assertTrue(cacheDir().listFiles()!!.isEmpty())
  }

  @Test
  fun oversizedHtmlMissingAndUnsafeAnswerZeroAndLeaveNoFile() {
    serveImage("face.jpg", Color.RED)
    File(served, "page.html").writeText("<html><body>" + "x".repeat(200) + "</body></html>")
    // A 100-byte cap below the JPEG size, an HTML page and a 404 each answer 0.
    for ((file, max) in listOf("face.jpg" to 100.0, "page.html" to 1e6, "none.jpg" to 1e6)) {
      assertEquals(0.0, (call("IdentityImageCache", "store", name, "${server.http}/files/$file", max, true).value as Number).toDouble(), 0.0)
    }
    // A name that climbs out of the folder is refused as well, and no file is left behind in any
    // case.
    assertEquals(0.0, (call("IdentityImageCache", "store", "../abc.img", "${server.http}/files/face.jpg", 1e6, true).value as Number).toDouble(), 0.0)
    assertEquals(emptyList<String>(), cacheDir().list()!!.toList())
  }

  @Test
  fun notificationAvatarIsARoundPngReusedAndPruned() {
    serveImage("face.png", Color.RED, Bitmap.CompressFormat.PNG)
    val folder = File(app.cacheDir, "notification-avatars").apply { mkdirs() }
    // There are 85 old files with ages 0 to 84 seconds. After the new avatar is added the folder
    // holds 80, so six files are pruned.
    repeat(85) { File(folder, "old$it.png").apply { writeBytes(ByteArray(100)); setLastModified(System.currentTimeMillis() - 1000L * it) } }
    val uri = avatar()!!
    val file = File(Uri.parse(uri).path!!)
    // The avatar takes the stem of the requested file name with a .png extension.
    assertEquals(File(folder, "0123456789abcdef.png"), file)
    assertEquals(80, folder.list()!!.size)
    val bitmap = BitmapFactory.decodeFile(file.path)
    assertEquals(256 to 256, bitmap.width to bitmap.height)
    // The corner pixel is transparent while the centre keeps the source colour, showing the round
    // mask on a 256 × 256 output.
    assertEquals(0, Color.alpha(bitmap.getPixel(2, 2)))
    assertEquals(Color.RED, bitmap.getPixel(128, 128))
    val requests = server.requests.size
    // The same request returns the same URI without fetching again.
    assertEquals(uri, avatar())
    assertEquals(requests, server.requests.size)
    File(served, "page.html").writeText("<html>" + "x".repeat(200) + "</html>")
    // An HTML body is refused as an avatar, and so is a name not in the hex form.
    assertNull(avatar(fileName = "fedcba9876543210.img", file = "page.html"))
    assertNull(avatar(fileName = "face.img"))
  }

  @Test
  fun postedNotificationGetsAConversationIdentity() {
    serveImage("face.png", Color.BLUE, Bitmap.CompressFormat.PNG)
    // The notification is posted with tag "chat". The lookup below uses the hash of "n-1" as the
    // numeric id.
    postNotification("n-1", "Old", "old text", tag = "chat")
    val avatar = avatar()!!
    fun apply(id: String = "n-1", uri: String = avatar, title: String = "Dana", shortcut: String = "conv:7", preserve: Boolean = false) =
      call("IdentityImageCache", "applyNotificationConversationIdentity", id, uri, title, "Hello", shortcut, false, preserve, false).value
    // True means the posted notification was replaced. Its title, text and shortcut id are
    // updated, a MessagingStyle holds one message from the person, and a dynamic shortcut with
    // that id is published.
    assertEquals(true, apply())
    val manager = app.getSystemService(NotificationManager::class.java)!!
    val posted = shadowOf(manager).getNotification("chat", "n-1".hashCode())
    assertEquals("Dana", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("Hello", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertEquals("conv:7", posted.shortcutId)
    val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(posted)!!
    assertEquals("Dana", style.messages.single().person!!.name.toString())
    assertTrue(ShortcutManagerCompat.getDynamicShortcuts(app).any { it.id == "conv:7" })

    // Each of these answers false: an unknown notification id, an avatar copied outside the avatar
    // cache, a blank title, and a shortcut id containing a space.
    val outside = File(app.filesDir, "x.png").apply { writeBytes(File(Uri.parse(avatar).path!!).readBytes()) }
    for (result in listOf(apply(id = "n-2"), apply(uri = Uri.fromFile(outside).toString()), apply(title = " "), apply(shortcut = "a b"))) {
      assertEquals(false, result)
    }
  }
}
