/*
 * Gives JavaScript startup timing, app version data and a one-shot bundle of device, build and
 * install-source facts. getConstants hands over startup timing and version strings, and
 * markStartupMilestone logs named milestones against the same elapsed clock. getDeviceFacts reads
 * the install referrer from a SharedPreferences cache, or else from the Play install referrer
 * service under a timeout. Exactly one of the cache, callback, disconnect, failure or timeout
 * paths resolves or rejects the promise. Every fact helper catches its own errors and returns
 * null, so one unreadable fact never fails the whole call.
 */
package com.dorlavan.app

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class AppTelemetryModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "AppTelemetry"

    /**
     * Values are read at the moment the bridge asks. A missing version becomes an empty string
     * here, while getDeviceFacts sends null for the same case.
     */
    override fun getConstants(): MutableMap<String, Any> {
        val packageManager = reactApplicationContext.packageManager
        return hashMapOf(
            "startupElapsedAtBridgeMs" to MainActivity.startupElapsedMs().toDouble(),
            "startupWasCold" to MainActivity.startupWasCold,
            "appVersion" to (versionName(packageManager) ?: ""),
            "buildNumber" to (versionCode(packageManager) ?: "")
        )
    }

    @ReactMethod
    fun markStartupMilestone(name: String) {
        // take(48) runs before the replace, so the result is at most 48 characters; for example, "
        // app interactive! " becomes "app_interactive_".
        val safe = name.trim().take(48).replace(Regex("[^a-zA-Z0-9_\\-]"), "_")
        Log.i("DorlavanStartup", "${safe}_ms=${MainActivity.startupElapsedMs()} cold=${MainActivity.startupWasCold}")
        // Only the exact sanitized name "app_interactive" reports fully drawn. Errors are
        // swallowed because the activity may be gone by the time the UI queue runs this.
        if (safe == "app_interactive") {
            reactApplicationContext.runOnUiQueueThread {
                try {
                    currentActivity?.reportFullyDrawn()
                } catch (_: Throwable) {}
            }
        }
    }

    @ReactMethod
    fun releaseNativeSplash() {
        MainActivity.releaseNativeSplash()
    }

    @ReactMethod
    fun getDeviceFacts(promise: Promise) {
        // Shared by every path below, so the promise is settled once even when the timeout and a
        // service callback both arrive.
        val settled = AtomicBoolean(false)

        fun settle(referrer: ReferrerFacts) {
            // compareAndSet lets only the first caller through; later calls, such as a callback
            // after the timeout, return without touching the promise.
            if (!settled.compareAndSet(false, true)) return
            try {
                val packageManager = reactApplicationContext.packageManager
                val map = Arguments.createMap().apply {
                    putString("platform", "android")
                    putString("deviceId", androidId(reactApplicationContext))
                    putString("osVersion", Build.VERSION.RELEASE ?: "")
                    putInt("apiLevel", Build.VERSION.SDK_INT)
                    putString("deviceModel", Build.MODEL)
                    putString("deviceManufacturer", Build.MANUFACTURER)
                    putString("deviceBrand", Build.BRAND)
                    putString("country", countryCode(reactApplicationContext))
                    putBoolean("isEmulator", isEmulator())
                    putString("appVersion", versionName(packageManager))
                    putString("buildNumber", versionCode(packageManager))
                    putString("buildSignature", signingCertificateSha256(packageManager))
                    putString("installSource", installSource(packageManager))
                    putString("installReferrer", referrer.referrer)
                    // Absent referrer times are written as explicit nulls; present ones go over
                    // the bridge as Double millisecond values.
                    if (referrer.clickMs != null) putDouble("referrerClickMs", referrer.clickMs.toDouble()) else putNull("referrerClickMs")
                    if (referrer.beginMs != null) putDouble("referrerInstallBeginMs", referrer.beginMs.toDouble()) else putNull("referrerInstallBeginMs")
                }
                promise.resolve(map)
            } catch (error: Throwable) {
                promise.reject(
                    "TELEMETRY_FACTS_FAILED",
                    "تعذر قراءة بيانات الجهاز.",
                    error
                )
            }
        }

        // A cached referrer skips the Play service connection.
        val cached = readCachedReferrer()
        // A cache hit settles synchronously and returns before any handler or client is created.
        if (cached != null) {
            settle(cached)
            return
        }

        val mainHandler = Handler(Looper.getMainLooper())
        // Declared outside the try so the timeout runnable can end the same connection it guards.
        var referrerClient: InstallReferrerClient? = null
        // Runs on the main looper if no callback cancels it first, and settles with an empty
        // referrer.
        val timeout = Runnable {
            try { referrerClient?.endConnection() } catch (_: Throwable) {}
            settle(ReferrerFacts(null, null, null))
        }

        try {
            referrerClient = InstallReferrerClient.newBuilder(reactApplicationContext).build()
            // The timeout is posted before startConnection, so a connection that never reports
            // back still settles after REFERRER_TIMEOUT_MS.
            mainHandler.postDelayed(timeout, REFERRER_TIMEOUT_MS)
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    var referrer: String? = null
                    var clickMs: Long? = null
                    var beginMs: Long? = null
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        try {
                            // Reading details can throw; the catch leaves all three values null,
                            // giving the same result as a non-OK response code.
                            val details = referrerClient?.installReferrer
                            val installReferrer = details?.installReferrer?.takeIf { it.isNotBlank() }
                            val clickSeconds = details?.referrerClickTimestampSeconds ?: 0L
                            // Seconds become milliseconds, so 1,000 becomes 1,000,000; zero or a
                            // missing timestamp becomes null.
                            clickMs = if (clickSeconds > 0) clickSeconds * 1000L else null
                            val beginSeconds = details?.installBeginTimestampSeconds ?: 0L
                            beginMs = if (beginSeconds > 0) beginSeconds * 1000L else null
                            referrer = installReferrer
                        } catch (_: Throwable) {}
                    }
                    // The connection is ended and the timeout cancelled before settling, so the
                    // runnable cannot fire later for this call.
                    try { referrerClient?.endConnection() } catch (_: Throwable) {}
                    mainHandler.removeCallbacks(timeout)
                    // Only a non-blank referrer is cached, so empty results are queried again on
                    // the next call.
                    if (referrer != null) cacheReferrer(referrer, clickMs, beginMs)
                    settle(ReferrerFacts(referrer, clickMs, beginMs))
                }

                // A disconnect settles with an empty referrer and cancels the timeout.
                override fun onInstallReferrerServiceDisconnected() {
                    mainHandler.removeCallbacks(timeout)
                    // Not cached, so a later call asks the Play service again.
                    settle(ReferrerFacts(null, null, null))
                }
            })
        } catch (_: Throwable) {
            // If building or connecting the client throws, the pending timeout is cancelled and
            // the call settles at once with an empty referrer.
            mainHandler.removeCallbacks(timeout)
            settle(ReferrerFacts(null, null, null))
        }
    }

    /**
     * Rejects malformed IDs and the known shared legacy value.
     */
    private fun androidId(context: Context): String? = try {
        // The ID is lowercased before it is checked, so uppercase hex is accepted; anything other
        // than 16 hex characters, or the excluded value, yields null.
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.matches(ANDROID_ID_PATTERN) && it != LEGACY_BROKEN_ANDROID_ID }
    } catch (_: Throwable) { null }

    private fun versionName(packageManager: PackageManager): String? = try {
        packageManager.getPackageInfo(reactApplicationContext.packageName, 0).versionName
    } catch (_: Throwable) { null }

    private fun versionCode(packageManager: PackageManager): String? = try {
        val info = packageManager.getPackageInfo(reactApplicationContext.packageName, 0)
        // From Android P the long version code is used; older releases fall back to the int
        // versionCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode.toString()
        } else {
            @Suppress("DEPRECATION") info.versionCode.toString()
        }
    } catch (_: Throwable) { null }

    private fun signingCertificateSha256(packageManager: PackageManager): String? = try {
        val packageName = reactApplicationContext.packageName
        val signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            // Only the first signer is hashed, so an app with several signers reports the digest
            // of one of them.
            info.signingInfo?.apkContentsSigners?.firstOrNull()
        } else {
            @Suppress("DEPRECATION")
            val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION") info.signatures?.firstOrNull()
        }
        signature?.let {
            // Each digest byte is formatted as two lowercase hex digits, so the 32-byte SHA-256
            // becomes a 64-character string and byte -1 becomes "ff".
            MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
                .joinToString("") { b -> "%02x".format(b) }
        }
    } catch (_: Throwable) { null }

    private fun installSource(packageManager: PackageManager): String? = try {
        val packageName = reactApplicationContext.packageName
        // From Android R the installer comes from getInstallSourceInfo; either branch may give
        // null, which is passed through unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            packageManager.getInstallSourceInfo(packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION") packageManager.getInstallerPackageName(packageName)
        }
    } catch (_: Throwable) { null }

    private fun countryCodeNormalized(value: String?): String? {
        // Trims and uppercases, then accepts only two ASCII letters: " us " becomes "US", while
        // "USA" or an empty string becomes null.
        val code = value?.trim()?.uppercase(Locale.US) ?: return null
        return code.takeIf { it.matches(COUNTRY_CODE_PATTERN) }
    }

    /**
     * Prefers the network and SIM country over the locale.
     */
    private fun countryCode(context: Context): String? {
        try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE)
                as? TelephonyManager
            // The first valid value wins. Network country is tried first, then SIM; for example, a
            // blank network value and SIM "fr" give "FR".
            countryCodeNormalized(telephonyManager?.networkCountryIso)?.let { return it }
            countryCodeNormalized(telephonyManager?.simCountryIso)?.let { return it }
        } catch (_: Throwable) {}

        val locale = try {
            val configuration = context.resources.configuration
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.locales.get(0)
            } else {
                @Suppress("DEPRECATION") configuration.locale
            }
        } catch (_: Throwable) { null }

        // Falls back to the configuration's first locale, then the JVM default locale, and returns
        // null if none gives a two-letter country.
        return countryCodeNormalized(locale?.country)
            ?: countryCodeNormalized(Locale.getDefault().country)
    }

    private fun isEmulator(): Boolean {
        val fingerprint = Build.FINGERPRINT ?: ""
        val model = Build.MODEL ?: ""
        val product = Build.PRODUCT ?: ""
        val hardware = Build.HARDWARE ?: ""
        // A heuristic over build strings: any single matching substring marks the device as an
        // emulator.
        return fingerprint.startsWith("generic") ||
            fingerprint.contains("unknown") ||
            model.contains("google_sdk") ||
            model.contains("Emulator") ||
            model.contains("Android SDK built for") ||
            hardware.contains("goldfish") ||
            hardware.contains("ranchu") ||
            product.contains("sdk_gphone") ||
            product.contains("vbox86p") ||
            product.contains("emulator") ||
            Build.MANUFACTURER.contains("Genymotion")
    }

    /**
     * Times are milliseconds and are null when unknown; referrer is null when the service gave
     * nothing usable.
     */
    private data class ReferrerFacts(
        val referrer: String?,
        val clickMs: Long?,
        val beginMs: Long?,
    )

    /**
     * Returns null when the key is missing, preferences cannot be read, the JSON is malformed or
     * the stored referrer is blank.
     */
    private fun readCachedReferrer(): ReferrerFacts? {
        val raw = try {
            cachePreferences.getString(KEY_REFERRER_CACHE, null)
        } catch (_: Throwable) {
            null
        } ?: return null

        return try {
            val cached = JSONObject(raw)
            // Stored zeros map back to null, mirroring how cacheReferrer encodes absent times.
            cached.optString("referrer", "").takeIf { it.isNotBlank() }?.let {
                ReferrerFacts(
                    referrer = it,
                    clickMs = cached.optLong("clickMs", 0L).takeIf { value -> value > 0 },
                    beginMs = cached.optLong("beginMs", 0L).takeIf { value -> value > 0 },
                )
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Absent times are stored as 0 because readCachedReferrer treats non-positive values as
     * missing. Write errors are ignored, which only means the next call asks the service again.
     */
    private fun cacheReferrer(
        referrer: String,
        clickMs: Long?,
        beginMs: Long?,
    ) {
        try {
            val raw = JSONObject()
                .put("referrer", referrer)
                .put("clickMs", clickMs ?: 0L)
                .put("beginMs", beginMs ?: 0L)
                .toString()
            cachePreferences.edit()
                .putString(KEY_REFERRER_CACHE, raw)
                .apply()
        } catch (_: Throwable) {}
    }

    /**
     * Lazy, so the preferences file is opened only on the first cache read or write.
     */
    private val cachePreferences: SharedPreferences by lazy {
        reactApplicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    companion object {
        private const val PREFS_NAME = "app_telemetry"
        private const val KEY_REFERRER_CACHE = "install_referrer_cache_v1"
        /**
         * Upper bound in milliseconds on waiting for the referrer service before settling without
         * a referrer.
         */
        private const val REFERRER_TIMEOUT_MS = 4_000L
        private const val LEGACY_BROKEN_ANDROID_ID = "9774d56d682e549c"
        private val ANDROID_ID_PATTERN = Regex("^[0-9a-f]{16}$")
        private val COUNTRY_CODE_PATTERN = Regex("^[A-Z]{2}$")
    }
}
