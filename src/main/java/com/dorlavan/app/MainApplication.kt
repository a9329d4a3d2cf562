/*
 * Configures the React Native host: autolinked packages plus the app's own native packages,
 * "index" as the JS entry module, developer support off, and the old architecture with Hermes. At
 * process start it switches off right-to-left layout handling before loading native libraries
 * through SoLoader.
 */
package com.dorlavan.app

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.modules.i18nmanager.I18nUtil
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> {
          // Packages that cannot be autolinked are added manually here.
          return PackageList(this).packages.toMutableList().apply {
            add(ImageManipulatorPackage())
            add(IdentityImageCachePackage())
            add(SoftInputModePackage())
            add(StoryVideoEncoderPackage())
            add(PostAudioProcessorPackage())
            add(PostMediaUploaderPackage())
            add(PostMediaDownloaderPackage())
            add(SystemNavigationBarPackage())
            add(InstalledShareTargetsPackage())
            add(AppRestartPackage())
            add(AppTelemetryPackage())
            add(LaunchThemePackage())
            add(LiquidGlassPackage())
          }
        }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = false
        override val isHermesEnabled: Boolean = true
      }

  override fun onCreate() {
    super.onCreate()
    // With allowRTL and forceRTL off and no left/right swapping, layout stays left-to-right even
    // under a right-to-left locale.
    I18nUtil.getInstance().allowRTL(this, false)
    I18nUtil.getInstance().forceRTL(this, false)
    I18nUtil.getInstance().swapLeftAndRightInRTL(this, false)
    // Native libraries are initialised after the RTL settings; the false argument turns off native
    // exopackage loading.
    SoLoader.init(this, false)
  }
}
