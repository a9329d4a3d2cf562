/*
 * Each call to createNativeModules builds a new ImageManipulatorModule on the context passed in.
 * createViewManagers answers an empty list, so no native views come from here.
 */
package com.dorlavan.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the image manipulator module with no view managers.
 */
class ImageManipulatorPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(ImageManipulatorModule(context))

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
