/*
 * Keeps one shared, downscaled snapshot of each root view's content for the LiquidGlassView
 * instances drawn over it, redrawn on the choreographer only in the regions behind those views.
 * The first registration hooks the root's pre-draw and scroll listeners, and each pre-draw, scroll
 * or state change sets a pending request that doFrame turns into at most one capture per frame,
 * throttled to about 60 per second. A capture draws the root into the shared bitmap under a clip,
 * optionally blurs it in software, then invalidates the views so they redraw from the snapshot. An
 * allocation or drawing failure disables capturing until the last view unregisters.
 */
package com.dorlavan.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.Rect
import android.view.Choreographer
import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

/**
 * The same instance is posted to the choreographer and added to, then removed from, the root's
 * tree observer, so removal needs no separate callback objects.
 */
internal class LiquidGlassCoordinator private constructor(root: View) : Choreographer.FrameCallback,
    ViewTreeObserver.OnPreDrawListener, ViewTreeObserver.OnScrollChangedListener {
    companion object {
        /**
         * Keyed weakly by root; the coordinator holds its root only through rootReference, because
         * a strong reference from the value would keep the key, and so the entry, alive.
         */
        private val coordinators = WeakHashMap<View, LiquidGlassCoordinator>()

        /**
         * Returns the existing coordinator for a root or creates one, so every glass view under
         * the same root shares one snapshot.
         */
        fun forRoot(root: View): LiquidGlassCoordinator = synchronized(coordinators) {
            coordinators.getOrPut(root) { LiquidGlassCoordinator(root) }
        }
    }

    /**
     * Weak set: a view collected without calling unregister drops out of it.
     */
    private val views = Collections.newSetFromMap(WeakHashMap<LiquidGlassView, Boolean>())
    private val softwareBlur = LiquidGlassSoftwareBlur()
    private val capturePath = Path()
    private val captureRect = Rect()
    private val rootLocation = IntArray(2)
    private val rootReference = WeakReference(root)
    private var snapshotCanvas: Canvas? = null
    private var captureRequested = false
    private var frameScheduled = false
    /**
     * Set after a capture invalidates the glass views, so the pre-draw those invalidations cause
     * does not request another capture and loop every frame.
     */
    private var ignoreNextPreDraw = false
    /**
     * Frame time of the last capture; zero means none yet, which makes the next capture due at
     * once.
     */
    private var lastCaptureNanos = 0L
    /**
     * Set when allocating or drawing the snapshot throws; blocks requests until the last view
     * unregisters.
     */
    private var captureDisabled = false
    var downsample = LiquidGlassView.CAPTURE_DOWNSAMPLE
        private set
    var snapshot: Bitmap? = null
        private set
    /**
     * True while the root draws into the snapshot, so listener callbacks fired by that draw do not
     * request captures.
     */
    var isCapturing = false
        private set
    var snapshotSoftwareBlurred = false
        private set

    /**
     * Listeners are added only when the set goes from empty to non-empty, so they are never added
     * twice.
     */
    fun register(view: LiquidGlassView) {
        val wasEmpty = views.isEmpty()
        views.add(view)
        if (wasEmpty) addPreDrawListener()
        requestCapture()
    }

    /**
     * Removing the last view tears down all capture state, captureDisabled included, so a later
     * register starts fresh.
     */
    fun unregister(view: LiquidGlassView) {
        views.remove(view)
        if (views.isEmpty()) {
            removePreDrawListener()
            Choreographer.getInstance().removeFrameCallback(this)
            frameScheduled = false
            snapshot?.recycle()
            snapshot = null
            snapshotCanvas = null
            snapshotSoftwareBlurred = false
            softwareBlur.clear()
            captureRequested = false
            captureDisabled = false
            ignoreNextPreDraw = false
            lastCaptureNanos = 0L
        }
    }

    fun viewStateChanged() {
        if (hasLiveViews()) requestCapture()
    }

    fun requestCapture() {
        if (captureDisabled) return
        captureRequested = true
        scheduleFrame()
    }

    private fun scheduleFrame() {
        // frameScheduled keeps a single pending callback however many requests arrive within one
        // frame.
        if (frameScheduled || views.isEmpty() || captureDisabled) return
        frameScheduled = true
        Choreographer.getInstance().postFrameCallback(this)
    }

    override fun onPreDraw(): Boolean {
        if (!isCapturing && views.isNotEmpty()) {
            if (ignoreNextPreDraw) {
                ignoreNextPreDraw = false
                return true
            }
            if (hasLiveViews()) requestCapture()
        }
        // Returns true so the pending draw is never cancelled.
        return true
    }

    override fun onScrollChanged() {
        if (!isCapturing && hasLiveViews()) requestCapture()
    }

    override fun doFrame(frameTimeNanos: Long) {
        // Cleared first so scheduleFrame at the end can post the next callback.
        frameScheduled = false
        val root = rootReference.get() ?: return
        // A hidden or zero-sized root drops the pending request instead of keeping it.
        if (captureDisabled || !root.isShown || root.width <= 0 || root.height <= 0) {
            captureRequested = false
            return
        }
        val continuousSources = continuousViews()
        val hasContinuousSources = continuousSources.isNotEmpty()
        val immediateSources = views.filter { it.isCaptureVisible && it.liveCaptureEligible }
        // A full capture needs a visible view of tier FROZEN or above, live or not; a request that
        // no such view can take is dropped (attach, size and tier changes request again).
        val capture = captureRequested && isCaptureDue(immediateSources, frameTimeNanos)
        if (immediateSources.isEmpty()) captureRequested = false
        // Continuous views capture on every due frame even without a request; a due full capture
        // takes precedence and redraws their regions too.
        val captureContinuousSources = hasContinuousSources && isCaptureDue(continuousSources, frameTimeNanos)

        if (capture) {
            captureRequested = false
            capture(root)
            lastCaptureNanos = frameTimeNanos
        } else if (captureContinuousSources) {
            capture(root, continuousOnly = true)
            lastCaptureNanos = frameTimeNanos
        }
        // Keeps frames coming while a request waits out the throttle or continuous views exist;
        // otherwise callbacks stop until the next request.
        if (captureRequested || hasContinuousSources) scheduleFrame()
    }

    private fun capture(root: View, continuousOnly: Boolean = false) {
        val allVisibleViews = views.filter { it.isCaptureVisible }
        val needsSoftwareBlur = allVisibleViews.any { it.requiresSoftwareBlur }
        // The software blur runs over the whole buffer, so a pass that kept the regions it did not
        // redraw would blur them once more each time; such a pass redraws every region.
        val partial = continuousOnly && !needsSoftwareBlur
        val visibleViews = if (partial) {
            allVisibleViews.filter { it.liveUpdates && it.continuousUpdates && it.liveCaptureEligible }
        } else {
            allVisibleViews
        }
        if (visibleViews.isEmpty()) return
        // Chosen from all visible views even in a partial pass, so the scale matches a full pass
        // over the same views and the buffer is reused.
        val maxTier = allVisibleViews.maxOfOrNull { it.glassTier } ?: LiquidGlassView.TIER_FROZEN
        downsample = when {
            needsSoftwareBlur -> LiquidGlassView.SOFTWARE_CAPTURE_DOWNSAMPLE
            maxTier >= LiquidGlassView.TIER_FULL -> LiquidGlassView.CAPTURE_DOWNSAMPLE
            maxTier >= LiquidGlassView.TIER_BALANCED -> LiquidGlassView.BALANCED_CAPTURE_DOWNSAMPLE
            else -> LiquidGlassView.FROZEN_CAPTURE_DOWNSAMPLE
        }
        // Ceiling division, at least 1 px: a 1081 px wide root with downsample 4 gives (1081 + 3)
        // / 4 = 271.
        val scaledWidth = maxOf(1, (root.width + downsample - 1) / downsample)
        val scaledHeight = maxOf(1, (root.height + downsample - 1) / downsample)
        val buffer: Bitmap = try {
            var current = snapshot
            // Reallocates only when the scaled size changes or the bitmap was recycled, so regions
            // a partial pass skips survive between frames.
            if (current == null || current.isRecycled || current.width != scaledWidth || current.height != scaledHeight) {
                current?.recycle()
                current = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888).also {
                    snapshot = it
                    snapshotCanvas = Canvas(it)
                }
            }
            current
        } catch (e: Throwable) {
            snapshot?.recycle()
            snapshot = null
            snapshotCanvas = null
            snapshotSoftwareBlurred = false
            captureDisabled = true
            captureRequested = false
            lastCaptureNanos = 0L
            return
        }
        isCapturing = true
        try {
            val target = snapshotCanvas ?: Canvas(buffer).also { snapshotCanvas = it }
            val saved = target.save()
            // Scaling the canvas lets root.draw paint in full-size coordinates into the smaller
            // bitmap.
            target.scale(1f / downsample, 1f / downsample)
            capturePath.reset()
            // Visible rects are in window coordinates, so the root's offset in its window, not on
            // the screen, is taken off.
            root.getLocationInWindow(rootLocation)
            // Only the regions behind the glass views (plus blur/refraction margin) are redrawn.
            visibleViews.forEach { view ->
                if (view.getGlobalVisibleRect(captureRect)) {
                    // The outset covers pixels the blur and refraction read beyond the view's
                    // edge: blurRadiusDp 10, refractionDp 4 and density 2 give (10 + 4 + 2) * 2 =
                    // 32 px, with 2 px as the floor.
                    val outset = maxOf(2f, (view.blurRadiusDp + view.refractionDp + 2f) * root.resources.displayMetrics.density)
                    capturePath.addRect(
                        captureRect.left - rootLocation[0] - outset,
                        captureRect.top - rootLocation[1] - outset,
                        captureRect.right - rootLocation[0] + outset,
                        captureRect.bottom - rootLocation[1] + outset,
                        Path.Direction.CW,
                    )
                }
            }
            target.clipPath(capturePath)
            if (partial) {
                // CLEAR under the clip wipes only the regions being redrawn, keeping the others
                // from earlier captures.
                target.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            } else {
                // eraseColor ignores the clip and wipes the whole bitmap, so regions outside the
                // clip end up empty.
                buffer.eraseColor(Color.TRANSPARENT)
            }
            try {
                root.draw(target)
            } finally {
                // Restoring in finally keeps the shared canvas from carrying this pass's scale and
                // clip into the next capture.
                target.restoreToCount(saved)
            }
            snapshotSoftwareBlurred = false
            if (needsSoftwareBlur) {
                val density = root.resources.displayMetrics.density
                // Largest blur among software-blurred views in snapshot pixels, at least 1:
                // blurRadiusDp 12, density 3 and downsample 4 give 9.
                val blurRadius = visibleViews
                    .filter { it.requiresSoftwareBlur }
                    .fold(1) { current, view -> maxOf(current, (view.blurRadiusDp * density / downsample).toInt()) }
                softwareBlur.apply(buffer, blurRadius)
                snapshotSoftwareBlurred = true
            }
        } catch (e: Throwable) {
            try {
                snapshot?.recycle()
                snapshot = null
                snapshotCanvas = null
                snapshotSoftwareBlurred = false
                captureDisabled = true
                captureRequested = false
                lastCaptureNanos = 0L
            } finally {
                // In finally so isCapturing is cleared even if recycling throws.
                isCapturing = false
            }
            return
        }
        isCapturing = false
        ignoreNextPreDraw = true
        // Each redrawn view draws again, reading the new snapshot.
        visibleViews.forEach(View::invalidate)
    }

    private fun hasLiveViews(): Boolean = views.any { it.isCaptureVisible && it.liveUpdates && it.liveCaptureEligible }

    private fun continuousViews(): List<LiquidGlassView> =
        views.filter { it.isCaptureVisible && it.liveUpdates && it.continuousUpdates && it.liveCaptureEligible }

    private fun isCaptureDue(captureViews: List<LiquidGlassView>, frameTimeNanos: Long): Boolean {
        if (captureViews.isEmpty()) return false
        // 16,666,667 ns is one frame at 60 Hz, so captures are held to that rate even on faster
        // displays.
        return lastCaptureNanos == 0L || frameTimeNanos - lastCaptureNanos >= 16_666_667L
    }

    private fun addPreDrawListener() {
        val observer = rootReference.get()?.viewTreeObserver ?: return
        // A tree observer that is no longer alive throws when listeners are added or removed, so
        // the call is skipped.
        if (observer.isAlive) {
            observer.addOnPreDrawListener(this)
            observer.addOnScrollChangedListener(this)
        }
    }

    private fun removePreDrawListener() {
        val observer = rootReference.get()?.viewTreeObserver ?: return
        if (observer.isAlive) {
            observer.removeOnPreDrawListener(this)
            observer.removeOnScrollChangedListener(this)
        }
    }
}
