/*
 * Lets JS set the system navigation bar colour and icon contrast for the current activity. Work
 * runs on the UI thread and applies further properties only where the API level supports them.
 */
package com.dorlavan.app

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowInsetsController
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SystemNavigationBarModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "SystemNavigationBar"

  @ReactMethod
  fun setColor(colorValue: String, useDarkIcons: Boolean) {
    // With no current activity the call does nothing.
    val activity = currentActivity ?: return
    activity.runOnUiThread {
      try {
        // parseColor throws IllegalArgumentException for unknown formats, which the catch below
        // swallows and leaves the bar unchanged; an empty string, which parseColor would fail on
        // with StringIndexOutOfBoundsException, is left out the same way.
        if (colorValue.isEmpty()) return@runOnUiThread
        val color = Color.parseColor(colorValue)
        val window = activity.window
        window.navigationBarColor = color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          // From API 28 the divider takes the same colour, so no contrasting line shows between
          // content and bar.
          window.navigationBarDividerColor = color
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // From API 29 the system contrast scrim is disabled so the exact colour shows.
          window.isNavigationBarContrastEnforced = false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          // The mask limits the change to the light-navigation-bar flag; passing 0 clears it and
          // gives light icons.
          window.insetsController?.setSystemBarsAppearance(
            if (useDarkIcons) WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS else 0,
            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
          )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // On API 26 to 29 only the light-navigation-bar bit is set or cleared, leaving other
          // visibility flags intact; below 26 only the colour changes.
          val visibility = window.decorView.systemUiVisibility
          window.decorView.systemUiVisibility =
            if (useDarkIcons) {
              visibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            } else {
              visibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            }
        }
      } catch (_: IllegalArgumentException) {
        // Invalid colors are ignored.
      }
    }
  }
}
