/*
 * Checks what launching MainActivity does before any JavaScript runs. It covers the right-to-left
 * flags written at start, the exact order of registered React packages, and how a stored theme
 * maps onto the night modes of AppCompat and UiModeManager. It also checks the static cold/warm
 * startup flag with its first-frame log line, and the back press on API 35. Every launch goes
 * through the lazy controller in AppTest, so any preference a test needs must be written before
 * the activity is first touched.
 */
package com.dorlavan.app

import android.app.UiModeManager
import androidx.appcompat.app.AppCompatDelegate
import com.facebook.react.modules.i18nmanager.I18nUtil
import com.facebook.react.shell.MainReactPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class AppLaunchTest : AppTest() {
  /**
   * The theme is written before activity is read, because reading it triggers the lazy launch, and
   * only then can the launch see the stored value. Passing null leaves the preferences file
   * untouched.
   */
  private fun launchWithStoredTheme(mode: String?): MainActivity {
    if (mode != null) {
      app.getSharedPreferences(LaunchThemeModule.PREFERENCES_NAME, 0).edit()
        .putString(LaunchThemeModule.KEY_THEME_MODE, mode).commit()
    }
    return activity
  }

  @Test
  fun appStartWritesRtlFlagsAndRegistersPackagesInOrder() {
    // I18nUtil keeps its flags in a preferences file named after its class. Both flags stored as
    // false, together with no left/right swap, show that start-up switched right-to-left layout
    // off.
    val prefs = app.getSharedPreferences("com.facebook.react.modules.i18nmanager.I18nUtil", 0)
    assertEquals(false, prefs.all["RCTI18nUtil_allowRTL"])
    assertEquals(false, prefs.all["RCTI18nUtil_forceRTL"])
    assertFalse(I18nUtil.getInstance().doLeftAndRightSwapInRTL(app))
    // Order matters here, not just membership. MainReactPackage comes first, then the app's own
    // packages in registration order.
    assertEquals(
      listOf(
        MainReactPackage::class, ImageManipulatorPackage::class, IdentityImageCachePackage::class,
        SoftInputModePackage::class, StoryVideoEncoderPackage::class, PostAudioProcessorPackage::class,
        PostMediaUploaderPackage::class, PostMediaDownloaderPackage::class, SystemNavigationBarPackage::class,
        InstalledShareTargetsPackage::class, AppRestartPackage::class, AppTelemetryPackage::class,
        LaunchThemePackage::class, LiquidGlassPackage::class,
      ),
      bridge.packages.map { it::class },
    )
  }

  /**
   * Reads both the process-wide AppCompat default and the application night mode recorded by the
   * UiModeManager shadow, so each stored value is checked on both sides.
   */
  private fun assertLaunchNightModes(stored: String, appCompatMode: Int, applicationMode: Int) {
    launchWithStoredTheme(stored)
    assertEquals(appCompatMode, AppCompatDelegate.getDefaultNightMode())
    assertEquals(applicationMode, shadowOf(app.getSystemService(UiModeManager::class.java)).applicationNightMode)
  }

  @Test
  fun storedDarkThemeIsAppliedAndMirroredBeforeViews() {
    assertLaunchNightModes("dark", AppCompatDelegate.MODE_NIGHT_YES, UiModeManager.MODE_NIGHT_YES)
  }

  @Test
  fun systemThemeFollowsTheSystemAndNothingStoredIsLight() {
    assertLaunchNightModes("system", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, UiModeManager.MODE_NIGHT_AUTO)
    // The first activity is destroyed and the theme file cleared before a second launch. That
    // launch shows that with nothing stored the default is MODE_NIGHT_NO.
    controller.pause().stop().destroy()
    app.getSharedPreferences(LaunchThemeModule.PREFERENCES_NAME, 0).edit().clear().commit()
    launch()
    assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
  }

  @Test
  fun firstCreateIsColdRestoredIsWarmAndTheFirstFrameIsLogged() {
    launchWithStoredTheme(null)
    assertTrue(MainActivity.startupWasCold)
    // Firing onDraw by hand produces the first-frame log. Its line must carry the elapsed
    // milliseconds and cold=true.
    activity.window.decorView.viewTreeObserver.dispatchOnDraw()
    assertTrue(ShadowLog.getLogsForTag(MainActivity.STARTUP_LOG_TAG).any { it.msg.matches(Regex("native_first_frame_ms=\\d+ cold=true")) })
    // recreate goes through a create with saved state, which must flip the static flag to warm.
    controller.recreate()
    assertFalse(MainActivity.startupWasCold)
  }

  @Test
  fun backOnApi35TakesTheDefaultPath() {
    // On API 35 the back press takes the platform default, which finishes the activity instead of
    // moving the task to the back.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
    assertFalse(shadowOf(activity).isTaskMovedToBack)
  }
}
