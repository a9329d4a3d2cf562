/*
 * Draws a paint-filled rectangle through a blurred RenderNode kept per owner, re-recording the
 * node on each call but rebuilding the blur effect only when the radius changes.
 */
package com.dorlavan.app

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import java.util.WeakHashMap

object LiquidGlassEffectsApi31 {
    private val entries = WeakHashMap<Any, Entry>()

    fun drawBlurred(canvas: Canvas, owner: Any, width: Int, height: Int, paint: Paint, radiusPx: Float) {
        // Owners are held weakly, so each node is released along with its owner.
        val entry = entries.getOrPut(owner) { Entry(RenderNode("liquid-glass-backdrop")) }
        val node = entry.node
        node.setPosition(0, 0, width, height)
        val recorder = node.beginRecording(width, height)
        recorder.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        node.endRecording()
        if (entry.radiusPx != radiusPx) {
            node.setRenderEffect(RenderEffect.createBlurEffect(radiusPx, radiusPx, Shader.TileMode.CLAMP))
            entry.radiusPx = radiusPx
        }
        canvas.drawRenderNode(node)
    }

    /**
     * The -1 starting radius differs from any valid blur radius, so the first draw always sets the
     * effect.
     */
    private data class Entry(val node: RenderNode, var radiusPx: Float = -1f)
}
