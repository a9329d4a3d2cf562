/*
 * Blurs a bitmap in place with two box-blur passes, horizontal then vertical, each using running
 * channel sums over a sliding window. Two pixel buffers persist between calls and only ever grow.
 * apply reads the pixels into one buffer, blurs rows into the other, blurs columns back, and
 * writes the result to the bitmap. clear releases both buffers.
 */
package com.dorlavan.app

import android.graphics.Bitmap

class LiquidGlassSoftwareBlur {
    /**
     * The scratch buffers may be larger than the current bitmap, and only the first width*height
     * entries are used.
     */
    private var temporary = IntArray(0)
    private var final = IntArray(0)

    // Separable box blur: a horizontal pass followed by a vertical pass
    fun apply(bitmap: Bitmap, requestedRadius: Int) {
        val width = bitmap.width
        val height = bitmap.height
        // A bitmap only one pixel wide or tall is left unchanged.
        if (width <= 1 || height <= 1) return
        // A radius of 0 or less still blurs with radius 1, and anything above 24 is capped at 24.
        val radius = requestedRadius.coerceIn(1, MAX_RADIUS)
        val count = width * height
        if (temporary.size < count) temporary = IntArray(count)
        if (final.size < count) final = IntArray(count)
        bitmap.getPixels(temporary, 0, width, 0, 0, width, height)
        horizontal(temporary, final, width, height, radius)
        vertical(final, temporary, width, height, radius)
        bitmap.setPixels(temporary, 0, width, 0, 0, width, height)
    }

    fun clear() {
        temporary = IntArray(0)
        final = IntArray(0)
    }

    /**
     * The window covers indices removed through added of the row. added only moves forward and
     * removed trails behind, so each pixel is added and subtracted once. Near the edges the window
     * is cut short: with width 10 and radius 2, x = 0 averages 3 pixels and x = 5 averages 5.
     * Channel averages truncate toward zero.
     */
    private fun horizontal(input: IntArray, output: IntArray, width: Int, height: Int, radius: Int) {
        for (y in 0 until height) {
            val row = y * width
            var alpha = 0; var red = 0; var green = 0; var blue = 0; var added = -1; var removed = 0
            for (x in 0 until width) {
                val minX = maxOf(0, x - radius); val maxX = minOf(width - 1, x + radius)
                while (added < maxX) {
                    val color = input[row + added + 1]
                    alpha += color ushr 24; red += color shr 16 and 0xFF; green += color shr 8 and 0xFF; blue += color and 0xFF; added++
                }
                while (removed < minX) {
                    val color = input[row + removed]
                    alpha -= color ushr 24; red -= color shr 16 and 0xFF; green -= color shr 8 and 0xFF; blue -= color and 0xFF; removed++
                }
                val samples = added - removed + 1
                output[row + x] = (alpha / samples shl 24) or (red / samples shl 16) or (green / samples shl 8) or (blue / samples)
            }
        }
    }

    /**
     * Uses the same sliding sums down each column, stepping by width from one row to the next.
     */
    private fun vertical(input: IntArray, output: IntArray, width: Int, height: Int, radius: Int) {
        for (x in 0 until width) {
            var alpha = 0; var red = 0; var green = 0; var blue = 0; var added = -1; var removed = 0
            for (y in 0 until height) {
                val minY = maxOf(0, y - radius); val maxY = minOf(height - 1, y + radius)
                while (added < maxY) {
                    val color = input[(added + 1) * width + x]
                    alpha += color ushr 24; red += color shr 16 and 0xFF; green += color shr 8 and 0xFF; blue += color and 0xFF; added++
                }
                while (removed < minY) {
                    val color = input[removed * width + x]
                    alpha -= color ushr 24; red -= color shr 16 and 0xFF; green -= color shr 8 and 0xFF; blue -= color and 0xFF; removed++
                }
                val samples = added - removed + 1
                output[y * width + x] = (alpha / samples shl 24) or (red / samples shl 16) or (green / samples shl 8) or (blue / samples)
            }
        }
    }

    private companion object {
        const val MAX_RADIUS = 24
    }
}
