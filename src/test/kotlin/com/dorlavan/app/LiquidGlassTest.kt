package com.dorlavan.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import com.facebook.react.bridge.Arguments
import com.facebook.react.uimanager.ReactStylesDiffMap
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LiquidGlassTest : AppTest() {
  private fun mount(props: Map<String, Any?>, frame: List<Int> = listOf(20, 40, 200, 100)) =
    bridge.mountView("LiquidGlassView", props, frame, activity) as LiquidGlassView

  private fun frames() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

  private fun coordinator() = LiquidGlassCoordinator.forRoot(activity.window.decorView)

  /**
   * Reads a private coordinator boolean by reflection, so renaming frameScheduled or
   * captureRequested fails these tests at run time, not at compile time.
   */
  private fun flag(name: String) =
    LiquidGlassCoordinator::class.java.getDeclaredField(name).apply { isAccessible = true }.getBoolean(coordinator())

  @Test
  fun viewManagerMapsAndClampsEachProp() {
    // Out-of-range values are expected to be clamped, not rejected: tintOpacity 1.7 becomes 1, and
    // the negative corner radius, blur, refraction and rim opacity all become 0.
    val view = mount(mapOf(
      "glassTier" to 3, "tintColor" to Color.RED, "tintOpacity" to 1.7, "cornerRadius" to -4,
      "topCornersOnly" to true, "blurRadius" to -1, "refraction" to -2, "rimColor" to Color.BLUE,
      "rimOpacity" to -0.5, "live" to true, "continuous" to true,
    ))
    assertEquals(3, view.glassTier)
    assertEquals(Color.RED, view.tintColorValue)
    assertEquals(1f, view.tintOpacityValue)
    assertEquals(0f, view.cornerRadiusDp)
    assertTrue(view.topCornersOnly)
    assertEquals(0f, view.blurRadiusDp)
    assertEquals(0f, view.refractionDp)
    assertEquals(Color.BLUE, view.rimColorValue)
    assertEquals(0f, view.rimOpacityValue)
    assertTrue(view.liveUpdates && view.continuousUpdates)
    val cleared = mount(mapOf("tintColor" to null, "rimColor" to null))
    assertEquals(Color.TRANSPARENT, cleared.tintColorValue)
    assertEquals(Color.TRANSPARENT, cleared.rimColorValue)
  }

  @Test
  fun viewsShareOneSnapshotSizedByTierWithoutDrawingThemselves() {
    val decor = activity.window.decorView
    for ((tier, downsample) in listOf(1 to 6, 2 to 5, 3 to 4)) {
      val first = mount(mapOf("glassTier" to tier, "tintColor" to Color.RED, "tintOpacity" to 1.0))
      val second = mount(mapOf("glassTier" to 1), listOf(20, 200, 100, 50))
      frames()
      val snapshot = coordinator().snapshot!!
      // The snapshot size is the decor size divided by the factor and rounded up: 1081 pixels at
      // factor 4 gives (1081 + 3) / 4 = 271.
      assertEquals((decor.width + downsample - 1) / downsample, snapshot.width)
      assertEquals((decor.height + downsample - 1) / downsample, snapshot.height)
      assertFalse(flag("frameScheduled"))
      // (120, 90) is the centre of the first view's 200 × 100 frame at (20, 40), and its red tint
      // must not reach the snapshot.
      assertNotEquals(Color.RED, snapshot.getPixel(120 / downsample, 90 / downsample))
      val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
      content.removeView(first)
      // Removing one of two views keeps the same bitmap, and only removing the last one drops it.
      assertSame(snapshot, coordinator().snapshot)
      content.removeView(second)
      assertNull(coordinator().snapshot)
    }
  }

  @Test
  fun aWindowAwayFromTheScreenOriginCapturesWhatLiesBehindEachView() {
    activity.window.setLayout(300, 400)
    activity.window.attributes = activity.window.attributes.apply { gravity = Gravity.TOP or Gravity.LEFT; x = 50; y = 300 }
    bridge.mountView("RCTView", mapOf("backgroundColor" to Color.RED), listOf(0, 0, 300, 400), activity)
    mount(mapOf("glassTier" to 2))
    frames()
    // Red at the glass view's centre, although the window sits at (50, 300), shows that the
    // capture is placed by window coordinates.
    assertEquals(Color.RED, coordinator().snapshot!!.getPixel(120 / 5, 90 / 5))
  }

  @Test
  fun continuousPassesBlurTheStillViewsBackdropOnlyOnce() {
    bridge.mountView("RCTView", mapOf("backgroundColor" to Color.RED), listOf(0, 0, 120, 400), activity)
    val still = mount(mapOf("glassTier" to 1))
    LiquidGlassView::class.java.getDeclaredField("nativeEffectMode").apply { isAccessible = true }.setInt(still, -1)
    val moving = mount(mapOf("glassTier" to 2, "live" to true), listOf(20, 200, 100, 50))
    frames()
    // Under Robolectric the looper never idles while a view is continuous, so its frames are run
    // here as the Choreographer runs them: a full capture, then a continuous pass.
    moving.continuousUpdates = true
    // Runs coordinator frames one second apart and reads columns 4 to 35 of row 15, which is y 90
    // at factor 6.
    fun row(frame: Int) = coordinator().run {
      doFrame(System.nanoTime() + frame * 1_000_000_000L)
      (4 until 36).map { snapshot!!.getPixel(it, 90 / 6) }
    }
    val full = row(1)
    // The row through the still view's middle crosses the red edge at x 120 (column 20).
    assertNotEquals(full[14], full[17])
    // An equal second row shows that the continuous pass left the still view's blurred region as
    // it was, rather than blurring it again.
    assertEquals(full, row(2))
    moving.continuousUpdates = false
  }

  @Test
  fun onlyLiveViewsRecaptureWhenTheTreeChanges() {
    val view = mount(mapOf("glassTier" to 2))
    frames()
    repeat(2) { activity.window.decorView.viewTreeObserver.dispatchOnPreDraw() }
    assertFalse(flag("captureRequested"))
    view.liveUpdates = true
    frames()
    repeat(2) { activity.window.decorView.viewTreeObserver.dispatchOnPreDraw() }
    assertTrue(flag("captureRequested"))
  }

  @Test
  fun drawsTheTintInsideTheRoundedCornersOnly() {
    fun draw(topCornersOnly: Boolean, update: Map<String, Any?> = emptyMap()): Bitmap {
      // Mounts a fresh 200 × 100 view with a half-opaque red tint and 20 dp corners, applies the
      // update after layout, and draws the view over green.
      val view = mount(mapOf("tintColor" to Color.RED, "tintOpacity" to 0.5, "cornerRadius" to 20, "topCornersOnly" to topCornersOnly, "rimOpacity" to 0))
      frames()
      (bridge.viewManagers["LiquidGlassView"] as LiquidGlassViewManager).updateProperties(view, ReactStylesDiffMap(Arguments.makeNativeMap(update)))
      frames()
      return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also {
        it.eraseColor(Color.GREEN)
        view.draw(Canvas(it))
      }
    }
    val rounded = draw(false)
    val center = rounded.getPixel(100, 50)
    assertTrue(Color.red(center) in 110..140 && Color.green(center) in 110..140)
    assertEquals(Color.GREEN, rounded.getPixel(1, 1))
    assertEquals(Color.GREEN, rounded.getPixel(1, 98))
    // A radius changed after layout reshapes the corners at once.
    assertNotEquals(Color.GREEN, draw(false, mapOf("cornerRadius" to 0)).getPixel(1, 1))
    val topOnly = draw(true)
    assertEquals(Color.GREEN, topOnly.getPixel(1, 1))
    assertNotEquals(Color.GREEN, topOnly.getPixel(1, 98))
    // A tint and rim set and then cleared draw nothing: the top and left, where the rim has its own
    // colour, and the middle look as with neither.
    val cleared = draw(false, mapOf("tintColor" to null, "tintOpacity" to 0.3, "rimColor" to null, "rimOpacity" to 1.0))
    val neither = draw(false, mapOf("tintOpacity" to 0.0))
    for ((x, y) in listOf(100 to 50, 100 to 0, 0 to 50)) assertEquals(neither.getPixel(x, y), cleared.getPixel(x, y))
  }

  @Test
  fun softwareBlurSpreadsIntoAClippedBox() {
    fun blurred(width: Int, height: Int, radius: Int, white: List<Pair<Int, Int>>): Bitmap {
      val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
      white.forEach { (x, y) -> bitmap.setPixel(x, y, Color.WHITE) }
      LiquidGlassSoftwareBlur().apply(bitmap, radius)
      return bitmap
    }
    // The expected values follow two truncating box passes: one white pixel with radius 2 covers
    // the 5 × 5 box from 3 to 7, giving 255 / 5 = 51 and then 51 / 5 = 10.
    val center = blurred(11, 11, 2, listOf(5 to 5))
    for (x in 0 until 11) for (y in 0 until 11) {
      val inside = x in 3..7 && y in 3..7
      assertEquals(if (inside) 10 else 0, Color.red(center.getPixel(x, y)))
    }
    // At a corner the box is clipped to three pixels per axis, giving 255 / 3 = 85 and then 85 / 3
    // = 28.
    assertEquals(255 / 3 / 3, Color.red(blurred(11, 11, 2, listOf(0 to 0)).getPixel(0, 0)))
    // Radius 0 is expected to act as radius 1.
    assertEquals(255 / 3 / 3, Color.red(blurred(11, 11, 0, listOf(5 to 5)).getPixel(4, 4)))
    // A value of 5 at x 26 but 0 at x 25 means radius 100 is held to 24 here, a 49-pixel box with
    // 255 / 49 = 5.
    val wide = blurred(100, 3, 100, (0 until 3).map { 50 to it })
    assertEquals(255 / 49, Color.red(wide.getPixel(26, 1)))
    assertEquals(0, Color.red(wide.getPixel(25, 1)))
    // A one-pixel-wide bitmap must come back unchanged.
    assertEquals(Color.WHITE, blurred(1, 5, 3, listOf(0 to 2)).getPixel(0, 2))
  }
}
