/*
 * Checks AppTelemetry and LiquidGlassCapabilities. It covers the launch constants, the milestone
 * lines logged under MainActivity's startup tag, the static splash-release flag, and the
 * capability map built with no activity.
 */
package com.dorlavan.app

import com.dorlavan.stubs.ReactBridgeStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class StartupTelemetryTest : AppTest() {
  private fun startupLogs() = ShadowLog.getLogsForTag(MainActivity.STARTUP_LOG_TAG).map { it.msg }

  @Test
  fun constantsDescribeTheLaunch() {
    @Suppress("UNCHECKED_CAST")
    val constants = call("AppTelemetry", "getConstants").value as Map<String, Any?>
    assertEquals(true, constants["startupWasCold"])
    assertTrue((constants["startupElapsedAtBridgeMs"] as Number).toLong() >= 0)
    assertEquals("1.0.0", constants["appVersion"])
    assertEquals("1", constants["buildNumber"])
  }

  @Test
  fun appInteractiveMilestoneReportsFullyDrawnOtherNamesOnlyLog() {
    // Milestone names are trimmed and their spaces become underscores in the log key, and only app
    // interactive also sets reportFullyDrawn.
    call("AppTelemetry", "markStartupMilestone", "first feed")
    assertTrue(startupLogs().any { it.matches(Regex("first_feed_ms=\\d+ cold=true")) })
    assertFalse(shadowOf(activity).reportFullyDrawn)
    call("AppTelemetry", "markStartupMilestone", " app interactive ")
    assertTrue(startupLogs().any { it.matches(Regex("app_interactive_ms=\\d+ cold=true")) })
    assertTrue(shadowOf(activity).reportFullyDrawn)
  }

  @Test
  fun releaseNativeSplashSetsTheReleaseFlag() {
    activity
    val flag = MainActivity::class.java.getDeclaredField("nativeSplashReleaseRequested").apply { isAccessible = true }
    // The flag is static, so it is read with a null receiver.
    assertEquals(false, flag.get(null))
    call("AppTelemetry", "releaseNativeSplash")
    assertEquals(true, flag.get(null))
  }

  @Test
  fun capabilitiesMatchTheDeviceWithTheApplicationFlagBeforeAWindow() {
    @Suppress("UNCHECKED_CAST")
    val caps = ReactBridgeStandIn(app, null).call("LiquidGlassCapabilities", "getCapabilities", emptyList()).value as Map<String, Any?>
    assertEquals(35L, caps["apiLevel"])
    assertEquals(true, caps["supportsRenderEffect"])
    assertEquals(true, caps["supportsRuntimeShader"])
    // With no activity, the expected hardwareAccelerated value is the application's
    // FLAG_HARDWARE_ACCELERATED bit, and the map must hold exactly these nine keys.
    val appFlag = app.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_HARDWARE_ACCELERATED != 0
    assertEquals(appFlag, caps["hardwareAccelerated"])
    assertEquals(setOf("apiLevel", "lowRam", "lowMemory", "memoryClassMb", "powerSave", "thermalStatus",
      "hardwareAccelerated", "supportsRenderEffect", "supportsRuntimeShader"), caps.keys)
  }
}
