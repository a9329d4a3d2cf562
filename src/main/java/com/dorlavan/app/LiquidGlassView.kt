/*
 * Renders a React Native view group as a rounded glass panel: it clips to a rounded path (all
 * corners or only the top two) and paints, in order, a backdrop taken from a coordinator's shared
 * snapshot, a tint, a diagonal sheen, and, after the children, a gradient rim. On attach it
 * registers with the coordinator for the window's root view and asks for a capture. Setters
 * redraw, and tier, live, continuous and visibility changes also notify the coordinator. The
 * backdrop drawing steps down through the API 33 helper, the API 31 helper and a plain bitmap
 * draw, and each exception moves `nativeEffectMode` one step down. Gradient shaders are cached and
 * rebuilt only when their inputs change.
 */
package com.dorlavan.app

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import android.view.View
import android.view.ViewOutlineProvider
import com.facebook.react.bridge.ReactContext
import com.facebook.react.views.view.ReactViewGroup
import kotlin.math.max

/**
 * The only constructor takes a ReactContext, so the view cannot be inflated from XML; the lint
 * check for that is suppressed.
 */
@SuppressLint("ViewConstructor")
class LiquidGlassView(
  private val reactContext: ReactContext
) : ReactViewGroup(reactContext) {
  /**
   * Set only between attach and detach, so every use goes through a null-safe call.
   */
  private var coordinator: LiquidGlassCoordinator? = null
  /**
   * One path is shared by the `onDraw` clip, the rim stroke and the top-corners outline;
   * `rebuildPath` is its only writer.
   */
  private val clipPath = Path()
  /**
   * View rectangle in local coordinates, used as the fill rectangle for the backdrop and tint; it
   * is empty until `rebuildPath` first runs.
   */
  private val bounds = RectF()
  private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
  private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
  }

  /**
   * Backdrop shader cache keyed by the identity of the snapshot bitmap; cleared on detach.
   */
  private var shaderBitmap: Bitmap? = null
  private var backdropShader: BitmapShader? = null
  private var sheenShader: LinearGradient? = null
  private var rimShader: LinearGradient? = null
  private val shaderMatrix = Matrix()
  /**
   * Reused for every draw so location lookups allocate nothing.
   */
  private val viewLocation = IntArray(2)
  private val rootLocation = IntArray(2)
  private val visibleRect = Rect()
  /**
   * Sheen cache keys start at -1, so the first `drawTint` always builds the gradient.
   */
  private var sheenWidth = -1
  private var sheenHeight = -1
  private var sheenTier = -1
  /**
   * Rim cache keys: the gradient is rebuilt when size, rim color or rim opacity differ from these.
   */
  private var rimWidth = -1
  private var rimHeight = -1
  private var rimColor = 0
  private var rimOpacity = -1f
  /**
   * Only moves downward, from AUTO to RENDER_BLUR to SOFTWARE, when an effect call throws; a
   * change of `glassTier` resets it to AUTO.
   */
  private var nativeEffectMode = EFFECT_AUTO

  var glassTier = TIER_SOLID
    set(value) {
      // A new tier gives the native effects another try after an earlier failure.
      if (field != value) nativeEffectMode = EFFECT_AUTO
      field = value
      updateCoordinatorState()
      invalidate()
    }

  var tintColorValue: Int = Color.WHITE
    set(value) {
      field = value
      invalidate()
    }

  var tintOpacityValue: Float = 0.20f
    set(value) {
      field = value.coerceIn(0f, 1f)
      invalidate()
    }

  var cornerRadiusDp: Float = 18f
    set(value) {
      field = value.coerceAtLeast(0f)
      // Uses the current size, which is 0x0 before layout; `onSizeChanged` rebuilds it again
      // later.
      rebuildPath(width, height)
      updateOutline()
      invalidate()
    }

  var topCornersOnly: Boolean = false
    set(value) {
      if (field == value) return
      field = value
      rebuildPath(width, height)
      updateOutline()
      invalidate()
    }

  /** Радиус блюра фона под стеклом, dp. */
  var blurRadiusDp: Float = 20f
    set(value) {
      field = value.coerceAtLeast(0f)
      invalidate()
    }

  /** Сила преломления у краёв стекла, dp. */
  var refractionDp: Float = 1.5f
    set(value) {
      field = value.coerceAtLeast(0f)
      invalidate()
    }

  var rimColorValue: Int = Color.WHITE
    set(value) {
      field = value
      invalidate()
    }

  var rimOpacityValue: Float = 0.28f
    set(value) {
      field = value.coerceIn(0f, 1f)
      invalidate()
    }

  var liveUpdates: Boolean = false
    set(value) {
      if (field == value) return
      field = value
      // Only the coordinator is told; the view itself is not redrawn.
      updateCoordinatorState()
    }

  var continuousUpdates: Boolean = false
    set(value) {
      if (field == value) return
      field = value
      updateCoordinatorState()
    }

  init {
    // A ViewGroup skips `onDraw` by default; this turns it on so the glass is painted.
    setWillNotDraw(false)
    clipChildren = true
    clipToPadding = false
    updateOutline()
  }

  /** View реально видна на экране: она сама и все её родители показаны и непрозрачны. */
  internal val isCaptureVisible: Boolean get() {
    // Any of these failing, including near-zero alpha of 0.01 or below, means there is nothing
    // worth capturing for.
    if (!isAttachedToWindow || !isShown || visibility != VISIBLE || alpha <= 0.01f || width <= 0 || height <= 0) {
      return false
    }
    var parent = parent
    while (parent != null) {
      // The walk stops at the first parent that is not a View, which is the top of the view
      // hierarchy.
      val view = parent as? View ?: break
      if (!view.isShown || view.visibility != VISIBLE || view.alpha <= 0.01f) return false
      parent = view.parent
    }
    // `getGlobalVisibleRect` returns false when the view is fully clipped out by its ancestors.
    return getGlobalVisibleRect(visibleRect) && !visibleRect.isEmpty
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Prefers the activity's decor view and falls back to `rootView`; if there is neither, no
    // coordinator is set and only tint, sheen and rim are drawn.
    val root = reactContext.currentActivity?.window?.decorView ?: rootView ?: return
    val next = LiquidGlassCoordinator.forRoot(root)
    next.register(this)
    next.requestCapture()
    coordinator = next
  }

  override fun onDetachedFromWindow() {
    coordinator?.unregister(this)
    coordinator = null
    // Drops the shader references so this view no longer holds the last snapshot bitmap.
    shaderBitmap = null
    backdropShader = null
    super.onDetachedFromWindow()
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    rebuildPath(w, h)
    updateOutline()
    // A new size needs a new backdrop capture.
    coordinator?.requestCapture()
  }

  override fun onVisibilityChanged(changedView: View, visibility: Int) {
    super.onVisibilityChanged(changedView, visibility)
    updateCoordinatorState()
  }

  override fun draw(canvas: Canvas) {
    // Не красим сами себя в общий снимок — иначе получим «стекло внутри стекла».
    if (coordinator?.isCapturing == true) return
    super.draw(canvas)
    // Drawn after `super.draw`, so the rim sits on top of the children.
    drawRim(canvas)
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (width <= 0 || height <= 0) return

    // The clip is restored before `draw` goes on to the children, so only the glass fill is
    // clipped here.
    val saveCount = canvas.save()
    canvas.clipPath(clipPath)

    val snapshot = coordinator?.snapshot
    // SOLID tier, a missing snapshot or a recycled snapshot gives tint and sheen only.
    if (glassTier != TIER_SOLID && snapshot != null && !snapshot.isRecycled) {
      drawBackdrop(canvas, snapshot, coordinator?.downsample ?: CAPTURE_DOWNSAMPLE)
    }
    drawTint(canvas)

    canvas.restoreToCount(saveCount)
  }

  /** Фон под стеклом: блюр на API 31+, преломление на API 33+, иначе снимок как есть. */
  private fun drawBackdrop(canvas: Canvas, bitmap: Bitmap, downsample: Int) {
    val root = reactContext.currentActivity?.window?.decorView ?: rootView ?: return
    getLocationOnScreen(viewLocation)
    root.getLocationOnScreen(rootLocation)
    // Offset of this view from the root on screen; for example, a view at (100, 300) in a root at
    // (0, 0) maps snapshot pixel (25, 75) at downsample 4 first to (100, 300), then to local (0,
    // 0).
    val translateX = (viewLocation[0] - rootLocation[0]).toFloat()
    val translateY = (viewLocation[1] - rootLocation[1]).toFloat()

    // The shader is rebuilt only when the coordinator hands out a different bitmap instance.
    val shader = if (shaderBitmap === bitmap) {
      backdropShader
    } else {
      BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).also {
        shaderBitmap = bitmap
        backdropShader = it
      }
    } ?: return

    shaderMatrix.reset()
    shaderMatrix.setScale(downsample.toFloat(), downsample.toFloat())
    shaderMatrix.postTranslate(-translateX, -translateY)
    shader.setLocalMatrix(shaderMatrix)

    bitmapPaint.shader = shader
    // In either case the bitmap is drawn as it is, with no render blur.
    val softwareFallback = coordinator?.snapshotSoftwareBlurred == true ||
      nativeEffectMode == EFFECT_SOFTWARE
    val canUseRenderBlur = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      glassTier >= TIER_FROZEN &&
      !softwareFallback &&
      canvas.isHardwareAccelerated
    if (canUseRenderBlur) {
      val d = resources.displayMetrics.density
      var drewNativeLiquid = false
      // The API 33 helper is tried only for FULL tier while the mode is still AUTO; if it throws,
      // the same frame falls through to the API 31 helper.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        glassTier == TIER_FULL &&
        nativeEffectMode == EFFECT_AUTO
      ) {
        try {
          LiquidGlassEffectsApi33.drawLiquid(
            canvas,
            this,
            width,
            height,
            bitmapPaint,
            cornerRadiusDp * d,
            blurRadiusDp * d,
            refractionDp * d
          )
          drewNativeLiquid = true
        } catch (error: Throwable) {
          nativeEffectMode = EFFECT_RENDER_BLUR
        }
      }

      if (!drewNativeLiquid) {
        if (nativeEffectMode != EFFECT_SOFTWARE) {
          try {
            LiquidGlassEffectsApi31.drawBlurred(
              canvas,
              this,
              width,
              height,
              bitmapPaint,
              blurRadiusDp * d
            )
          } catch (error: Throwable) {
            // The mode switches to software, which makes `requiresSoftwareBlur` true, and a new
            // capture is requested; this frame draws the unblurred snapshot.
            nativeEffectMode = EFFECT_SOFTWARE
            coordinator?.requestCapture()
            canvas.drawRect(bounds, bitmapPaint)
          }
        } else {
          canvas.drawRect(bounds, bitmapPaint)
        }
      }
    } else {
      canvas.drawRect(bounds, bitmapPaint)
    }
    // Clears the shader so the paint does not keep the bitmap alive.
    bitmapPaint.shader = null
  }

  /** Заливка: тон стекла и диагональный отблеск. */
  private fun drawTint(canvas: Canvas) {
    fillPaint.shader = null
    fillPaint.color = withAlpha(tintColorValue, tintOpacityValue)
    canvas.drawRect(bounds, fillPaint)

    if (sheenShader == null || sheenWidth != width || sheenHeight != height || sheenTier != glassTier) {
      // FULL tier gets a brighter highlight (0.16 against 0.09); the gradient runs from the
      // top-left corner to the bottom-right, through transparent at 45% to faint black.
      val topAlpha = if (glassTier == TIER_FULL) 0.16f else 0.09f
      sheenShader = LinearGradient(
        0f,
        0f,
        width.toFloat(),
        height.toFloat(),
        intArrayOf(
          withAlpha(Color.WHITE, topAlpha),
          Color.TRANSPARENT,
          withAlpha(Color.BLACK, 0.055f)
        ),
        floatArrayOf(0f, 0.45f, 1f),
        Shader.TileMode.CLAMP
      )
      sheenWidth = width
      sheenHeight = height
      sheenTier = glassTier
    }
    fillPaint.shader = sheenShader
    canvas.drawRect(bounds, fillPaint)
    fillPaint.shader = null
  }

  private fun drawRim(canvas: Canvas) {
    if (width <= 0 || height <= 0) return
    val d = resources.displayMetrics.density
    // The stroke is never thinner than 1px: density 2 gives 1.5px, while density 1 gives 0.75,
    // which is raised to 1.
    rimPaint.strokeWidth = max(1f, d * 0.75f)
    if (rimShader == null || rimWidth != width || rimHeight != height || rimColor != rimColorValue || rimOpacity != rimOpacityValue) {
      rimShader = LinearGradient(
        0f,
        0f,
        width.toFloat(),
        height.toFloat(),
        intArrayOf(
          withAlpha(rimColorValue, rimOpacityValue),
          withAlpha(rimColorValue, rimOpacityValue * 0.34f),
          withAlpha(Color.BLACK, rimOpacityValue * 0.18f)
        ),
        null,
        Shader.TileMode.CLAMP
      )
      rimWidth = width
      rimHeight = height
      rimColor = rimColorValue
      rimOpacity = rimOpacityValue
    }
    rimPaint.shader = rimShader
    canvas.drawPath(clipPath, rimPaint)
    rimPaint.shader = null
  }

  private fun rebuildPath(w: Int, h: Int) {
    bounds.set(0f, 0f, w.toFloat(), h.toFloat())
    clipPath.reset()
    val radius = radiusPx()
    // The radii come in x/y pairs for the top-left, top-right, bottom-right and bottom-left
    // corners; with `topCornersOnly` the bottom two are square.
    val bottom = if (topCornersOnly) 0f else radius
    clipPath.addRoundRect(
      bounds,
      floatArrayOf(
        radius,
        radius,
        radius,
        radius,
        bottom,
        bottom,
        bottom,
        bottom
      ),
      Path.Direction.CW
    )
  }

  /**
   * For example, 18dp at density 3 gives 54px.
   */
  private fun radiusPx(): Float = cornerRadiusDp * resources.displayMetrics.density

  private fun updateOutline() {
    outlineProvider = object : ViewOutlineProvider() {
      override fun getOutline(view: View, outline: Outline) {
        // The full rounded shape uses `setRoundRect` directly; the top-corners shape uses the clip
        // path, with `setPath` on API 30+ and `setConvexPath` before that.
        if (!topCornersOnly) {
          outline.setRoundRect(0, 0, view.width, view.height, radiusPx())
          return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          outline.setPath(clipPath)
        } else {
          outline.setConvexPath(clipPath)
        }
      }
    }
    clipToOutline = true
  }

  private fun updateCoordinatorState() {
    coordinator?.viewStateChanged()
    // A capture is requested only when there is a backdrop to show, meaning a non-SOLID tier in a
    // visible view.
    if (glassTier != TIER_SOLID && isCaptureVisible) coordinator?.requestCapture()
  }

  private fun withAlpha(color: Int, opacity: Float): Int {
    // Opacity is clamped and scales the color's own alpha, so an opaque color at 1.0 gives alpha
    // 255 and at 0.2 gives 51, and a transparent one stays transparent.
    val alpha = (opacity.coerceIn(0f, 1f) * Color.alpha(color)).toInt()
    return Color.argb(
      alpha,
      Color.red(color),
      Color.green(color),
      Color.blue(color)
    )
  }

  /**
   * True for FROZEN tier and above.
   */
  internal val liveCaptureEligible: Boolean
    get() = glassTier >= TIER_FROZEN

  /**
   * True after a software downgrade, or for FROZEN tier below API 31 only.
   */
  internal val requiresSoftwareBlur: Boolean
    get() = nativeEffectMode == EFFECT_SOFTWARE ||
      (glassTier == TIER_FROZEN && Build.VERSION.SDK_INT < Build.VERSION_CODES.S)

  /**
   * The tiers are ordered, so the `>=` checks against TIER_FROZEN include BALANCED and FULL.
   */
  companion object {
    const val TIER_SOLID = 0
    const val TIER_FROZEN = 1
    const val TIER_BALANCED = 2
    const val TIER_FULL = 3
    const val CAPTURE_DOWNSAMPLE = 4
    const val BALANCED_CAPTURE_DOWNSAMPLE = 5
    const val FROZEN_CAPTURE_DOWNSAMPLE = 6
    const val SOFTWARE_CAPTURE_DOWNSAMPLE = 6
    private const val EFFECT_AUTO = 0
    private const val EFFECT_RENDER_BLUR = 31
    private const val EFFECT_SOFTWARE = -1
  }
}
