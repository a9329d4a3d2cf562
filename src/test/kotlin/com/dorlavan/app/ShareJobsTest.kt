package com.dorlavan.app

import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Base64
import com.dorlavan.stubs.ReactBridgeStandIn
import com.dorlavan.stubs.ReactBridgeStandIn.Companion.installShareApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ShareJobsTest : AppTest() {
  @Test
  fun listsEachShareAppOnceWithLabelAndIconButNotThisApp() {
    // Chat has two share activities yet must appear once, and this app's own package must not
    // appear at all.
    installShareApp("org.example.chat", "Chat", activities = 2)
    installShareApp("org.example.mail", "Mail")
    installShareApp(app.packageName, "Self")
    @Suppress("UNCHECKED_CAST")
    val targets = call("InstalledShareTargets", "getTargets").value as List<Map<String, Any?>>
    assertEquals(listOf("org.example.chat", "org.example.mail"), targets.map { it["packageName"] }.sortedBy { it as String })
    assertEquals("Chat", targets.first { it["packageName"] == "org.example.chat" }["name"])
    val icon = targets[0]["icon"] as String
    assertTrue(icon.startsWith("data:image/png;base64,"))
    val png = Base64.decode(icon.removePrefix("data:image/png;base64,"), Base64.DEFAULT)
    val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
    // The decoded icon is expected at 72 × 72 pixels.
    assertEquals(72 to 72, bitmap.width to bitmap.height)
  }

  @Test
  fun sharesToOnePackageOrThroughTheChooser() {
    installShareApp("org.example.chat", "Chat")
    assertEquals(true, call("InstalledShareTargets", "shareToPackage", "org.example.chat", "Title", "Hello").value)
    val sent = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_SEND, sent.action)
    assertEquals("text/plain", sent.type)
    assertEquals("org.example.chat", sent.`package`)
    assertEquals("Hello", sent.getStringExtra(Intent.EXTRA_TEXT))
    assertEquals("Title", sent.getStringExtra(Intent.EXTRA_TITLE))
    assertTrue(sent.flags and Intent.FLAG_ACTIVITY_NEW_DOCUMENT != 0)

    // A blank package name falls back to the chooser, and an empty message leaves EXTRA_TEXT off
    // the inner intent.
    assertEquals(true, call("InstalledShareTargets", "shareToPackage", " ", "Title", "").value)
    val chooser = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    @Suppress("DEPRECATION")
    val inner = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertFalse(inner.hasExtra(Intent.EXTRA_TEXT))
    assertNull(inner.`package`)
  }

  @Test
  fun missingPackageOrActivityRejects() {
    assertEquals("SHARE_TARGET_UNAVAILABLE", call("InstalledShareTargets", "shareToPackage", "org.example.gone", "T", "M").errorCode)
    // With no activity the code is SHARE_ACTIVITY_UNAVAILABLE, even though org.example.chat is not
    // installed in this test, so the missing activity is reported ahead of the missing package.
    val noActivity = ReactBridgeStandIn(app, null).call("InstalledShareTargets", "shareToPackage", listOf("org.example.chat", "T", "M"))
    assertEquals("SHARE_ACTIVITY_UNAVAILABLE", noActivity.errorCode)
  }
}
