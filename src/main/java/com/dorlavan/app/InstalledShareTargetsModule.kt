/*
 * Lists installed apps that can receive a plain-text ACTION_SEND share, and starts a share to one
 * of them, for React Native JavaScript through promise-returning methods. getTargets and
 * shareToPackage both build their intent with baseShareIntent, so the targets listed match the
 * intent that is sent. getTargets resolves on a background thread with one entry per package: its
 * package name, a label, and a 72-pixel PNG icon as a data URI. shareToPackage runs on the current
 * activity's UI thread and either sends to one package directly or opens the system chooser.
 */
package com.dorlavan.app

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.ByteArrayOutputStream
import java.util.HashSet
import kotlin.concurrent.thread

class InstalledShareTargetsModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "InstalledShareTargets"

    /**
     * With the default empty message no EXTRA_TEXT is added, and getTargets relies on this to
     * query without any text.
     */
    private fun baseShareIntent(message: String = "") = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        if (message.isNotEmpty()) putExtra(Intent.EXTRA_TEXT, message)
    }

    private fun queryShareActivities(intent: Intent): List<ResolveInfo> {
        val packageManager = reactApplicationContext.packageManager
        // API 33 and later need the ResolveInfoFlags overload, and older releases use the int-flag
        // overload. MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which
        // implicit startActivity calls require.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY,
            )
        }
    }

    private fun drawableToDataUri(drawable: Drawable): String? {
        return try {
            // Every icon is drawn into a fixed 72x72 bitmap whatever its intrinsic size, so a wide
            // or adaptive icon is scaled to that square.
            val size = 72
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, size, size)
            drawable.draw(canvas)
            val output = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            bitmap.recycle()
            "data:image/png;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
        } catch (_: Throwable) {
            null
        }
    }

    @ReactMethod
    fun getTargets(promise: Promise) {
        // Each call starts a new thread, so label loading and icon rendering stay off the JS and
        // UI threads. The promise is settled from that thread.
        thread(name = "dorlavan-share-targets") {
            try {
                val packageManager = reactApplicationContext.packageManager
                val seenPackages = HashSet<String>()
                val targets = Arguments.createArray()

                queryShareActivities(baseShareIntent()).forEach { resolveInfo ->
                    val activityInfo = resolveInfo.activityInfo ?: return@forEach
                    val packageName = activityInfo.packageName ?: return@forEach
                    // Skips this app itself. Because HashSet.add returns false for a repeat, it
                    // also skips later activities of a package already listed, so a package with
                    // two share activities keeps only the first one's label and icon.
                    if (packageName == reactApplicationContext.packageName || !seenPackages.add(packageName)) {
                        return@forEach
                    }

                    val target = Arguments.createMap().apply {
                        putString("packageName", packageName)
                        // Falls back to the package name when the label is null.
                        putString("name", resolveInfo.loadLabel(packageManager)?.toString() ?: packageName)
                        putString("icon", drawableToDataUri(resolveInfo.loadIcon(packageManager)))
                    }
                    targets.pushMap(target)
                }

                promise.resolve(targets)
            } catch (throwable: Throwable) {
                promise.reject(
                    "SHARE_TARGETS_QUERY_FAILED",
                    "تعذر قراءة تطبيقات المشاركة المثبتة.",
                    throwable,
                )
            }
        }
    }

    @ReactMethod
    fun shareToPackage(packageName: String?, title: String, message: String, promise: Promise) {
        // currentActivity is null when no activity is attached, so the call rejects at once.
        val activity = currentActivity
        if (activity == null) {
            promise.reject("SHARE_ACTIVITY_UNAVAILABLE", "لا توجد شاشة نشطة لفتح المشاركة.")
            return
        }

        // The intent is built and started on the UI thread, and the promise is settled there.
        activity.runOnUiThread {
            try {
                val shareIntent = baseShareIntent(message).apply {
                    putExtra(Intent.EXTRA_TITLE, title)
                    // A null or blank package name means there is no explicit target, and the
                    // chooser is shown below.
                    if (!packageName.isNullOrBlank()) {
                        setPackage(packageName)
                    }
                    // FLAG_ACTIVITY_NEW_DOCUMENT opens the share target as its own document task
                    // in recents.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                }

                // Only an explicit package is checked. If it was uninstalled after getTargets,
                // resolveActivity returns null and the call rejects instead of reaching
                // startActivity.
                if (!packageName.isNullOrBlank() && shareIntent.resolveActivity(activity.packageManager) == null) {
                    promise.reject("SHARE_TARGET_UNAVAILABLE", "تطبيق المشاركة المحدد لم يعد متاحًا.")
                    return@runOnUiThread
                }

                if (packageName.isNullOrBlank()) {
                    // The title is both EXTRA_TITLE and the chooser heading.
                    activity.startActivity(Intent.createChooser(shareIntent, title))
                } else {
                    activity.startActivity(shareIntent)
                }
                // Resolves true once startActivity returns, not when the user finishes sharing.
                promise.resolve(true)
            } catch (throwable: Throwable) {
                promise.reject("SHARE_LAUNCH_FAILED", "تعذر فتح تطبيق المشاركة.", throwable)
            }
        }
    }
}
