/*
 * Calls AppTelemetry.getDeviceFacts and checks the map it resolves. The map holds the fixed
 * platform and build facts, the install-referrer facts, the country from telephony, and the device
 * id from secure settings. The referrer is asked for once and then cached, and a service that
 * never answers must not hold the call open past about four seconds. Country and device id are
 * recomputed on every call, so each setting can be changed between calls.
 */
package com.dorlavan.app

import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import com.dorlavan.stubs.PlayInstallReferrerService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DeviceFactsTest : AppTest() {
  @Suppress("UNCHECKED_CAST")
  private fun facts() = call("AppTelemetry", "getDeviceFacts").value as Map<String, Any?>

  @Test
  fun referrerFactsComeFromPlayAndAreCached() {
    // The click time is given in seconds and comes back multiplied by 1000 as milliseconds. The
    // install-begin time of 0 comes back as null.
    PlayInstallReferrerService.install("utm_source=news", 1_700_000_000, 0)
    val facts = facts()
    assertEquals("android", facts["platform"])
    assertEquals(35L, facts["apiLevel"])
    assertEquals("1.0.0", facts["appVersion"])
    assertEquals("1", facts["buildNumber"])
    assertEquals("utm_source=news", facts["installReferrer"])
    assertEquals(1_700_000_000_000L, facts["referrerClickMs"])
    assertNull(facts["referrerInstallBeginMs"])
    // The second call returns an equal map without a new request to the service, because the first
    // answer is cached.
    assertEquals(1, PlayInstallReferrerService.requests)
    assertEquals(facts, facts())
    assertEquals(1, PlayInstallReferrerService.requests)
  }

  @Test
  fun withoutPlayTheReferrerFactsAreEmpty() {
    val facts = facts()
    assertNull(facts["installReferrer"])
    assertNull(facts["referrerClickMs"])
    assertNull(facts["referrerInstallBeginMs"])
    assertEquals("android", facts["platform"])
    assertEquals("1.0.0", facts["appVersion"])
  }

  @Test
  fun aServiceThatNeverAnswersSettlesAfterFourSeconds() {
    PlayInstallReferrerService.install("utm_source=news", 1, 1)
    val answer = bridge.start("AppTelemetry", "getDeviceFacts", emptyList())
    // Pending connections are held back, so the only way the call can settle is its own timeout.
    PlayInstallReferrerService.withholdPendingConnections()
    // Still unsettled at 3.9 s but settled by 4.1 s, so the timeout lies in between. It resolves
    // with empty referrer facts instead of rejecting.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_900))
    assertTrue(!answer.settled)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    @Suppress("UNCHECKED_CAST")
    val facts = bridge.await(answer).value as Map<String, Any?>
    assertNull(facts["installReferrer"])
    assertEquals(0, PlayInstallReferrerService.requests)
  }

  @Test
  fun countryPrefersNetworkThenSimAndDeviceIdRejectsBadValues() {
    val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
    // The network ISO wins over the SIM one and is uppercased. A blank network code falls back to
    // the SIM code, and a one-letter SIM code is passed over, giving US.
    telephony.setNetworkCountryIso("de")
    telephony.setSimCountryIso("fr")
    assertEquals("DE", facts()["country"])
    telephony.setNetworkCountryIso("")
    assertEquals("FR", facts()["country"])
    telephony.setSimCountryIso("x")
    assertEquals("US", facts()["country"])
    // A 16-character hex id comes back lowercased. The listed special value and the five-character
    // value both give null.
    for ((stored, expected) in listOf("ABCDEF0123456789" to "abcdef0123456789", "9774d56d682e549c" to null, "12345" to null)) {
      Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, stored)
      assertEquals(expected, facts()["deviceId"])
    }
  }
}
