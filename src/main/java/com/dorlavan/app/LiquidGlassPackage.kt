/*
 * Each call pairs a new LiquidGlassCapabilitiesModule, built on the given context, with a new
 * LiquidGlassViewManager. The view manager is created without any context, while the module
 * receives it.
 */
package com.dorlavan.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the capabilities module and the glass view manager.
 */
class LiquidGlassPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(LiquidGlassCapabilitiesModule(context))

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(LiquidGlassViewManager())
}
