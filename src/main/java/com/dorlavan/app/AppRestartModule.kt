/*
 * Exposes one bridge call that recreates the current host activity on the UI thread, and does
 * nothing when no activity is attached or it is finishing or destroyed.
 */
package com.dorlavan.app

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AppRestartModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "AppRestart"

    @ReactMethod
    fun restart() {
        val activity = currentActivity ?: return
        activity.runOnUiThread {
            if (!activity.isFinishing && !activity.isDestroyed) {
                activity.recreate()
            }
        }
    }
}
