package com.dorlavan.app

import android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import android.view.WindowManager.LayoutParams
import com.dorlavan.stubs.ReactBridgeStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test

class WindowJobsTest : AppTest() {
  @Test
  fun restartRecreatesTheActivityAndWithoutOneDoesNothing() {
    val before = activity
    call("AppRestart", "restart")
    // Recreation must replace the controller's activity and destroy the old one.
    val recreated = controller.get()
    assertNotSame(before, recreated)
    assertTrue(before.isDestroyed)
    // After a restart, setMode must act on the recreated window, not on the destroyed one.
    call("SoftInputModeModule", "setMode", "adjustPan")
    assertEquals(LayoutParams.SOFT_INPUT_ADJUST_PAN, recreated.window.attributes.softInputMode and LayoutParams.SOFT_INPUT_MASK_ADJUST)
    call("AppRestart", "restart")
    assertNotSame(recreated, controller.get())
    assertTrue(recreated.isDestroyed)
    // With no activity, restart must return without throwing.
    ReactBridgeStandIn(app, null).call("AppRestart", "restart", emptyList())
  }

  @Test
  fun softInputModeReachesTheWindow() {
    fun adjust() = activity.window.attributes.softInputMode and LayoutParams.SOFT_INPUT_MASK_ADJUST
    call("SoftInputModeModule", "setMode", "adjustPan")
    assertEquals(LayoutParams.SOFT_INPUT_ADJUST_PAN, adjust())
    call("SoftInputModeModule", "setMode", "adjustNothing")
    assertEquals(LayoutParams.SOFT_INPUT_ADJUST_NOTHING, adjust())
    call("SoftInputModeModule", "setMode", "sideways")
    assertEquals(LayoutParams.SOFT_INPUT_ADJUST_RESIZE, adjust())
  }

  @Test
  fun navigationBarColourAndIconShade() {
    val window = activity.window
    fun lightIcons() = window.insetsController!!.systemBarsAppearance and APPEARANCE_LIGHT_NAVIGATION_BARS
    call("SystemNavigationBar", "setColor", "#112233", true)
    assertEquals(0xFF112233.toInt(), window.navigationBarColor)
    assertEquals(APPEARANCE_LIGHT_NAVIGATION_BARS, lightIcons())
    // A light status bar set here must survive the next setColor, which may change only the
    // navigation bar bit.
    window.insetsController!!.setSystemBarsAppearance(APPEARANCE_LIGHT_STATUS_BARS, APPEARANCE_LIGHT_STATUS_BARS)
    call("SystemNavigationBar", "setColor", "#445566", false)
    assertEquals(0, lightIcons())
    assertEquals(APPEARANCE_LIGHT_STATUS_BARS, window.insetsController!!.systemBarsAppearance and APPEARANCE_LIGHT_STATUS_BARS)
    // An unparsable colour string and an empty one must leave both the colour and the icon shade
    // as they were.
    for (invalid in listOf("not a colour", "")) call("SystemNavigationBar", "setColor", invalid, true)
    assertEquals(0xFF445566.toInt(), window.navigationBarColor)
    assertEquals(0, lightIcons())
  }
}
