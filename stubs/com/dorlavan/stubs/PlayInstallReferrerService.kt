/*
 * Stand-in for Google Play's install-referrer service, which cannot be had here. Under
 * Robolectric it makes the Play Store package and its referrer service present, answering the
 * referrer that the run gives it, so that the real InstallReferrerClient library binds to it and
 * reads it. Without it there is no Play service, as on a device without Play.
 */
package com.dorlavan.stubs

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

object PlayInstallReferrerService {
  private const val PLAY_STORE = "com.android.vending"
  private val service = ComponentName(PLAY_STORE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService")

  /** How many times the service was asked for the referrer. */
  @Volatile var requests = 0
    private set

  /** Installs the Play Store with a referrer service that answers these facts. */
  fun install(referrer: String, clickSeconds: Long, beginSeconds: Long) {
    val app = RuntimeEnvironment.getApplication()
    val packageManager = shadowOf(app.packageManager)
    packageManager.installPackage(PackageInfo().apply {
      packageName = PLAY_STORE
      longVersionCode = 84_000_000
      applicationInfo = ApplicationInfo().apply { packageName = PLAY_STORE }
    })
    packageManager.addServiceIfNotPresent(service)
    packageManager.addIntentFilterForService(service, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
    requests = 0
    shadowOf(app).setComponentNameAndServiceForBindService(service, object : IGetInstallReferrerService.Stub() {
      override fun c(request: Bundle?): Bundle {
        requests++
        return Bundle().apply {
          putString("install_referrer", referrer)
          putLong("referrer_click_timestamp_seconds", clickSeconds)
          putLong("install_begin_timestamp_seconds", beginSeconds)
        }
      }
    })
  }

  /**
   * The service never answers: the binding stays pending, so the connection callback that the
   * system has queued on the main looper is withdrawn.
   */
  fun withholdPendingConnections() {
    val queue = Looper.getMainLooper().queue
    synchronized(queue) {
      var previous: android.os.Message? = null
      var message = ReflectionHelpers.getField<android.os.Message?>(queue, "mMessages")
      while (message != null) {
        val next = ReflectionHelpers.getField<android.os.Message?>(message, "next")
        if (message.callback?.javaClass?.name?.contains("ShadowInstrumentation") == true) {
          if (previous == null) ReflectionHelpers.setField(queue, "mMessages", next)
          else ReflectionHelpers.setField(previous, "next", next)
        } else {
          previous = message
        }
        message = next
      }
    }
  }
}
