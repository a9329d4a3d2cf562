/*
 * Hosts the React Native root component "main" and controls the launch theme, startup timing and
 * how long the Android 12+ system splash screen stays up. attachBaseContext applies the stored
 * theme mode before the base context is attached. onCreate classifies the launch as cold or warm,
 * resets the shared startup clock and logs the first drawn frame. It then holds the splash until
 * releaseNativeSplash is called or eight seconds pass. The companion's volatile fields are the
 * state shared between this activity and callers of releaseNativeSplash and startupElapsedMs.
 */
package com.dorlavan.app

import android.app.UiModeManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatDelegate
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  companion object {
    const val STARTUP_LOG_TAG = "DorlavanStartup"
    private const val COLD_PROCESS_AGE_LIMIT_MS = 10_000L
    private const val MAX_NATIVE_SPLASH_HOLD_MS = 8_000L
    /**
     * Set when the class loads; onCreate replaces it with either the process start time or the
     * moment onCreate began.
     */
    @Volatile private var startupOriginUptimeMs = SystemClock.uptimeMillis()
    /**
     * Stays false until releaseNativeSplash runs; onCreate sets it to true on warm starts so the
     * splash is not held.
     */
    @Volatile private var nativeSplashReleaseRequested = false
    @Volatile var startupWasCold = true
      private set

    fun releaseNativeSplash() {
      nativeSplashReleaseRequested = true
    }

    /**
     * Milliseconds since the startup origin, clamped so the result is never negative.
     */
    fun startupElapsedMs(): Long =
      (SystemClock.uptimeMillis() - startupOriginUptimeMs).coerceAtLeast(0)
  }

  private fun mirrorSystemNightMode(context: Context) {
    // setApplicationNightMode exists only from API 31, so older versions skip the mirror.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    try {
      val uiModeManager = context.getSystemService(UiModeManager::class.java) ?: return
      // Anything other than "dark" or "light", including "system" or an unrecognised value, maps
      // to automatic.
      when (LaunchThemeModule.storedThemeMode(context)) {
        "dark" -> uiModeManager.setApplicationNightMode(UiModeManager.MODE_NIGHT_YES)
        "light" -> uiModeManager.setApplicationNightMode(UiModeManager.MODE_NIGHT_NO)
        else -> uiModeManager.setApplicationNightMode(UiModeManager.MODE_NIGHT_AUTO)
      }
    } catch (error: RuntimeException) {
      Log.w(STARTUP_LOG_TAG, "application night mode mirror skipped: ${error.message}")
    }
  }

  override fun attachBaseContext(newBase: Context) {
    // Runs before super so AppCompat's default night mode is already set when the context is
    // attached.
    applyStoredThemeMode(newBase)
    mirrorSystemNightMode(newBase)
    super.attachBaseContext(newBase)
  }

  /**
   * Unlike the mirror above, an unrecognised stored value maps to light here; only "system"
   * follows the device setting.
   */
  private fun applyStoredThemeMode(context: Context) {
    val mode =
      when (LaunchThemeModule.storedThemeMode(context)) {
        "dark" -> AppCompatDelegate.MODE_NIGHT_YES
        "system" -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        else -> AppCompatDelegate.MODE_NIGHT_NO
      }
    AppCompatDelegate.setDefaultNightMode(mode)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    val nowUptimeMs = SystemClock.uptimeMillis()
    val processStartMs =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Process.getStartUptimeMillis() else nowUptimeMs
    val processAgeMs = nowUptimeMs - processStartMs
    // Cold only with no saved state and a process younger than 10 s. Example: process started 3000
    // ms ago gives cold with the origin at process start; recreation 20 s in gives warm with the
    // origin at now.
    startupWasCold = savedInstanceState == null && processAgeMs in 0..COLD_PROCESS_AGE_LIMIT_MS
    startupOriginUptimeMs = if (startupWasCold) processStartMs else nowUptimeMs
    // Warm starts pre-release the splash, so the exit listener removes it on its first check.
    nativeSplashReleaseRequested = !startupWasCold
    super.onCreate(savedInstanceState)
    val decorView = window.decorView
    decorView.viewTreeObserver.addOnDrawListener(object : ViewTreeObserver.OnDrawListener {
      override fun onDraw() {
        Log.i(STARTUP_LOG_TAG, "native_first_frame_ms=${startupElapsedMs()} cold=$startupWasCold")
        // Removal is deferred with post because a draw listener cannot be removed while draw
        // dispatch is running; frames drawn before the post runs each log again.
        decorView.post {
          if (decorView.viewTreeObserver.isAlive) decorView.viewTreeObserver.removeOnDrawListener(this)
        }
      }
    })
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Keeps the splash view until it is released, re-checking once per animation frame.
      splashScreen.setOnExitAnimationListener { splashScreenView ->
        val holdStartedAtMs = SystemClock.uptimeMillis()
        object : Runnable {
          override fun run() {
            // If release never comes, the splash is removed once 8000 ms have passed since the
            // hold began.
            val timedOut = SystemClock.uptimeMillis() - holdStartedAtMs >= MAX_NATIVE_SPLASH_HOLD_MS
            if (nativeSplashReleaseRequested || timedOut) {
              splashScreenView.remove()
            } else {
              splashScreenView.postOnAnimation(this)
            }
          }
        }.run()
      }
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)

  override fun invokeDefaultOnBackPressed() {
    // On Android 11 and lower, Back moves the task to the background instead of finishing.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack returns false when the task could not be moved, and then the normal finish
      // behaviour runs instead.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
