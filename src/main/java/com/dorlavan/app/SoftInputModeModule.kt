/*
 * Lets JS change how the current activity's window reacts to the soft keyboard.
 */
package com.dorlavan.app

import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SoftInputModeModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "SoftInputModeModule"

  @ReactMethod
  fun setMode(mode: String) {
    // Any other string, including "adjustResize" or a misspelling, falls back to resize.
    val nativeMode = when (mode) {
      "adjustNothing" -> WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
      "adjustPan" -> WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
      else -> WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    }
    // With no attached activity the request is dropped; window changes must run on the UI thread.
    val activity = reactApplicationContext.currentActivity ?: return
    activity.runOnUiThread {
      activity.window.setSoftInputMode(nativeMode)
    }
  }
}
