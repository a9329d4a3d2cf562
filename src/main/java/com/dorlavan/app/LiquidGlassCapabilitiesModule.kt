/*
 * Gathers device signals into one map for JavaScript. It reports API level, low-RAM and low-memory
 * flags, per-app memory class, power-save mode, thermal status and hardware acceleration. It also
 * reports whether the API level allows RenderEffect (31) and RuntimeShader (33). Everything is
 * read synchronously on the calling bridge thread, and any exception rejects the promise with a
 * single code.
 */
package com.dorlavan.app

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.PowerManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class LiquidGlassCapabilitiesModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "LiquidGlassCapabilities"

    @ReactMethod
    fun getCapabilities(promise: Promise) {
        try {
            val activityManager = reactApplicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val powerManager = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            // getMemoryInfo fills the new MemoryInfo in place. lowMemory is the system-wide state
            // at that moment.
            val memoryInfo = ActivityManager.MemoryInfo().also(activityManager::getMemoryInfo)
            val applicationInfo = reactApplicationContext.applicationInfo
            val hardwareApplicationFlag = (applicationInfo.flags and ApplicationInfo.FLAG_HARDWARE_ACCELERATED) != 0
            val activity = currentActivity
            val decorView = activity?.window?.decorView
            // A decor view that is attached reports the window's real acceleration. With no
            // activity, or a view not yet attached, it falls back to the application-level
            // manifest flag, which may differ from the window's.
            val hardwareAccelerated = if (decorView?.isAttachedToWindow == true) {
                decorView.isHardwareAccelerated
            } else {
                hardwareApplicationFlag
            }

            promise.resolve(Arguments.createMap().apply {
                putInt("apiLevel", Build.VERSION.SDK_INT)
                putBoolean("lowRam", activityManager.isLowRamDevice)
                putBoolean("lowMemory", memoryInfo.lowMemory)
                // memoryClass is the approximate per-app heap limit in megabytes.
                putInt("memoryClassMb", activityManager.memoryClass)
                putBoolean("powerSave", powerManager.isPowerSaveMode)

                // currentThermalStatus exists only from API 29. Older devices report
                // THERMAL_STATUS_NONE, which looks the same as a real reading of no throttling.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    putInt("thermalStatus", powerManager.currentThermalStatus)
                } else {
                    putInt("thermalStatus", PowerManager.THERMAL_STATUS_NONE)
                }

                putBoolean("hardwareAccelerated", hardwareAccelerated)
                putBoolean("supportsRenderEffect", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                putBoolean("supportsRuntimeShader", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            })
        } catch (throwable: Throwable) {
            promise.reject(
                "GLASS_CAPABILITIES_FAILED",
                "Unable to read visual-effect capabilities.",
                throwable,
            )
        }
    }
}
