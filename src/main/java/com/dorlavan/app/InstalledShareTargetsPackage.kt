/*
 * Each call to createNativeModules builds a fresh InstalledShareTargetsModule around the given
 * application context. createViewManagers always returns an empty list, so this package adds only
 * the module.
 */
package com.dorlavan.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the share targets module with no view managers.
 */
class InstalledShareTargetsPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(InstalledShareTargetsModule(context))

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
