/*
 * Each call to createNativeModules builds a new LaunchThemeModule on the context passed in.
 * createViewManagers answers an empty list, so no native views come from this package.
 */
package com.dorlavan.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the launch theme module with no view managers.
 */
class LaunchThemePackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(LaunchThemeModule(context))

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
