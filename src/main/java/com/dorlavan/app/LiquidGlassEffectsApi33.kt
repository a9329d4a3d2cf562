/*
 * Draws a paint-filled rectangle through a per-owner RenderNode whose effect blurs the content and
 * then runs a runtime shader that pulls samples toward the center near a rounded-rect edge. Each
 * owner keeps its own shader, node and last-used parameters in a weak map. Uniforms are set only
 * when a value changes, and the chained effect is rebuilt only after such a change.
 */
package com.dorlavan.app

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build
import androidx.annotation.RequiresApi
import java.util.WeakHashMap

@RequiresApi(Build.VERSION_CODES.TIRAMISU)
object LiquidGlassEffectsApi33 {
    fun drawLiquid(
        canvas: Canvas,
        owner: Any,
        width: Int,
        height: Int,
        paint: Paint,
        radiusPx: Float,
        blurRadiusPx: Float,
        refractionPx: Float
    ) {
        // The map holds its keys weakly, so an entry goes away once its owner is no longer
        // strongly reachable. The first draw for an owner creates its entry.
        val entry = entries[owner] ?: Entry(RuntimeShader(LIQUID_SHADER), RenderNode("liquid-glass-liquid-backdrop")).also { entries[owner] = it }
        val shader = entry.shader
        val node = entry.node

        // Uniforms are only pushed when their value changed since the last draw
        var uniformsChanged = false
        if (entry.width != width || entry.height != height) {
            shader.setFloatUniform("size", width.toFloat(), height.toFloat())
            entry.width = width
            entry.height = height
            uniformsChanged = true
        }
        if (entry.radiusPx != radiusPx) {
            shader.setFloatUniform("radius", radiusPx)
            entry.radiusPx = radiusPx
            uniformsChanged = true
        }
        if (entry.refractionPx != refractionPx) {
            shader.setFloatUniform("refraction", refractionPx)
            entry.refractionPx = refractionPx
            uniformsChanged = true
        }

        // The node is recorded again on every call, so changes to the paint show up even when no
        // effect parameter has changed.
        node.setPosition(0, 0, width, height)
        val recording = node.beginRecording(width, height)
        recording.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        node.endRecording()

        // The render effect holds the uniforms as they were when it was made, so it is rebuilt
        // when any of them or the blur radius changes
        if (uniformsChanged || entry.blurRadiusPx != blurRadiusPx) {
            val blur = RenderEffect.createBlurEffect(blurRadiusPx, blurRadiusPx, Shader.TileMode.CLAMP)
            // createChainEffect passes its second argument into its first, so the blur runs first
            // and the refraction shader samples the blurred result through its content uniform.
            node.setRenderEffect(RenderEffect.createChainEffect(RenderEffect.createRuntimeShaderEffect(shader, "content"), blur))
            entry.blurRadiusPx = blurRadiusPx
        }

        canvas.drawRenderNode(node)
    }

    private val entries = WeakHashMap<Any, Entry>()

    /**
     * Holds copies of the last values applied. The -1 defaults never equal a real width or height,
     * so the first draw sets the size uniform and builds the effect.
     */
    private data class Entry(
        val shader: RuntimeShader,
        val node: RenderNode,
        var width: Int = -1,
        var height: Int = -1,
        var radiusPx: Float = -1f,
        var blurRadiusPx: Float = -1f,
        var refractionPx: Float = -1f
    )

    // Pulls samples inward near the rounded-rect edge to imitate refraction
    private const val LIQUID_SHADER = """
        uniform shader content;
        uniform float2 size;
        uniform float radius;
        uniform float refraction;

        half4 main(float2 p) {
            float2 center = size * 0.5;
            float2 halfSize = max(center, float2(1.0));
            float safeRadius = max(radius, 1.0);
            float2 q = abs(p - center) - (halfSize - float2(safeRadius));
            float signedDistance = length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - safeRadius;
            float edge = smoothstep(-safeRadius * 0.72, 0.0, signedDistance);
            float2 direction = normalize((p - center) + float2(0.001));
            float2 samplePoint = clamp(p - direction * refraction * edge, float2(0.0), size);
            return content.eval(samplePoint);
        }
    """
}
