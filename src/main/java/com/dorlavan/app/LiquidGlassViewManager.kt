/*
 * Registers LiquidGlassView with React Native and forwards each JS prop to the matching view
 * property, where the view clamps or redraws as needed. The numeric and boolean defaults match the
 * view's initial values, so a removed prop returns the view to its starting state.
 */
package com.dorlavan.app

import android.graphics.Color
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp

class LiquidGlassViewManager : ViewGroupManager<LiquidGlassView>() {
  /**
   * The JS side must use this same name to resolve the native component.
   */
  override fun getName(): String = "LiquidGlassView"

  override fun createViewInstance(reactContext: ThemedReactContext): LiquidGlassView =
    LiquidGlassView(reactContext)

  /**
   * When the prop is removed, `defaultInt` sets the tier back to SOLID, which shows tint only.
   */
  @ReactProp(name = "glassTier", defaultInt = LiquidGlassView.TIER_SOLID)
  fun setGlassTier(view: LiquidGlassView, tier: Int) {
    view.glassTier = tier
  }

  @ReactProp(name = "tintColor", customType = "Color")
  fun setTintColor(view: LiquidGlassView, color: Int?) {
    // An unset or cleared color becomes TRANSPARENT, not the view's initial WHITE, and `withAlpha`
    // keeps a transparent color invisible at any opacity.
    view.tintColorValue = color ?: Color.TRANSPARENT
  }

  @ReactProp(name = "tintOpacity", defaultFloat = 0.20f)
  fun setTintOpacity(view: LiquidGlassView, opacity: Float) {
    view.tintOpacityValue = opacity
  }

  @ReactProp(name = "cornerRadius", defaultFloat = 18f)
  fun setCornerRadius(view: LiquidGlassView, radius: Float) {
    view.cornerRadiusDp = radius
  }

  @ReactProp(name = "topCornersOnly", defaultBoolean = false)
  fun setTopCornersOnly(view: LiquidGlassView, topOnly: Boolean) {
    view.topCornersOnly = topOnly
  }

  @ReactProp(name = "blurRadius", defaultFloat = 20f)
  fun setBlurRadius(view: LiquidGlassView, radius: Float) {
    view.blurRadiusDp = radius
  }

  @ReactProp(name = "refraction", defaultFloat = 1.5f)
  fun setRefraction(view: LiquidGlassView, amount: Float) {
    view.refractionDp = amount
  }

  @ReactProp(name = "rimColor", customType = "Color")
  fun setRimColor(view: LiquidGlassView, color: Int?) {
    // As with the tint, a cleared rim color becomes TRANSPARENT and the rim disappears.
    view.rimColorValue = color ?: Color.TRANSPARENT
  }

  @ReactProp(name = "rimOpacity", defaultFloat = 0.28f)
  fun setRimOpacity(view: LiquidGlassView, opacity: Float) {
    view.rimOpacityValue = opacity
  }

  /**
   * Live and continuous flags only change what the view reports to its coordinator.
   */
  @ReactProp(name = "live", defaultBoolean = false)
  fun setLive(view: LiquidGlassView, live: Boolean) {
    view.liveUpdates = live
  }

  @ReactProp(name = "continuous", defaultBoolean = false)
  fun setContinuous(view: LiquidGlassView, continuous: Boolean) {
    view.continuousUpdates = continuous
  }
}
