/*
 * Turns local images (file or content URIs) into JPEG files in the app cache and hands back their
 * file URIs through React Native promises. The identity path decodes at a reduced size, applies
 * the EXIF orientation, caps the long side and re-encodes until the file fits a byte budget, while
 * crop and resize write cropped_ and resized_ files. All decoding runs on one single-thread
 * executor, so these jobs run one after another, though only the identity path rejects a second
 * call while busy. discardIdentityImage deletes only cache files carrying the prefixes these
 * methods create.
 */
package com.dorlavan.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Matrix
import android.graphics.Rect
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.InputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class ImageManipulatorModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "ImageManipulator"

    /**
     * Shared by prepareIdentityImage and imageWork, so crop and resize jobs queue behind an
     * identity job and never decode in parallel with it.
     */
    private val identityExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * True from the moment a call is accepted until its job resolves or rejects.
     */
    private val identityBusy = AtomicBoolean(false)

    @ReactMethod
    fun prepareIdentityImage(
        uri: String,
        maxDimension: Int,
        quality: Int,
        maxBytes: Int,
        promise: Promise
    ) {
        // Only one identity job runs at a time; a second call is rejected at once instead of
        // queueing, and the running job clears the flag just before it settles its promise, so a
        // call made from its answer is accepted.
        if (!identityBusy.compareAndSet(false, true)) {
            promise.reject("IMAGE_BUSY", "Image processing is busy")
            return
        }
        identityExecutor.execute {
            // original and current each hold a bitmap this job still owns; the finally block
            // recycles whichever is non-null, and delivered keeps the output file from being
            // deleted there.
            var original: Bitmap? = null
            var current: Bitmap? = null
            var output: File? = null
            var delivered = false
            try {
                // Checked on the worker thread, so bad limits reach the catch block, which clears
                // the busy flag and rejects.
                if (maxDimension !in 256..2048 || maxBytes !in 1024..2097152) {
                    throw IllegalArgumentException("Invalid image limits")
                }
                val source = Uri.parse(uri)
                if (source.scheme != "file" && source.scheme != "content") throw IllegalArgumentException("Local images only")
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // inJustDecodeBounds reads only the header and fills outWidth and outHeight
                // without allocating pixels; a failed decode leaves them non-positive, which the
                // next check rejects.
                openIdentityStream(source).use { BitmapFactory.decodeStream(it, null, bounds) }
                val width = bounds.outWidth
                val height = bounds.outHeight
                // Each side is capped at 12000 and the area at 60 million pixels, so 8000x8000 (64
                // million) fails even though both sides pass.
                if (width <= 0 || height <= 0 || width > 12_000 || height > 12_000 || width.toLong() * height > 60_000_000L) {
                    throw IllegalArgumentException("Unsafe image dimensions")
                }
                // Largest power-of-two subsampling that keeps the long side at least maxDimension
                var sampleSize = 1
                // Example: a 4000x3000 image with maxDimension 1024 gets 4000/2 = 2000 ≥ 1024, so
                // sampleSize is 2; 4000/4 = 1000 < 1024 stops the loop, and the decode is about
                // 2000x1500.
                while (maxOf(width, height) / (sampleSize * 2) >= maxDimension) sampleSize *= 2
                val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
                // The stream is opened again because the bounds pass consumed the first one.
                val decoded = openIdentityStream(source).use { BitmapFactory.decodeStream(it, null, decodeOptions) }
                    ?: throw IllegalArgumentException("Invalid image")
                original = decoded
                // A third stream is opened for EXIF; a missing tag yields ORIENTATION_NORMAL,
                // which leaves the matrix as identity.
                val orientation = openIdentityStream(source).use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
                val matrix = Matrix()
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                    ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
                    ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
                }
                // createBitmap can return its source, so decoded is recycled only when a new
                // bitmap came back; ownership then moves to current, which is why original is
                // cleared.
                val rotated = if (matrix.isIdentity) decoded else Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true).also {
                    if (it != decoded) decoded.recycle()
                    original = null
                }
                current = rotated
                // Scale is capped at 1, so images are never enlarged; 2000x1500 with maxDimension
                // 1024 gives 0.512 and 1024x768.
                val scale = minOf(1.0, maxDimension.toDouble() / maxOf(rotated.width, rotated.height))
                val scaled = Bitmap.createScaledBitmap(rotated, maxOf(1, (rotated.width * scale).toInt()), maxOf(1, (rotated.height * scale).toInt()), true)
                if (scaled != rotated) { rotated.recycle(); current = null }
                var rendered = scaled
                current = rendered
                // The identity_image_ prefix is one of those discardIdentityImage accepts.
                val file = File.createTempFile("identity_image_", ".jpg", reactApplicationContext.cacheDir)
                output = file
                // The caller's quality is clamped to 60..85 whatever it asks for.
                var encodeQuality = quality.coerceIn(60, 85)
                // Lower the quality on each pass and also shrink the image from the second pass on
                repeat(4) { pass ->
                    file.outputStream().use { stream ->
                        if (!rendered.compress(Bitmap.CompressFormat.JPEG, encodeQuality, stream)) throw IllegalStateException("JPEG export failed")
                    }
                    val size = file.length()
                    // A file under 16 bytes is treated like an oversize one and triggers another
                    // pass; delivered is set before resolving so the finally block keeps the file.
                    if (size in 16..maxBytes.toLong()) {
                        delivered = true
                        identityBusy.set(false)
                        promise.resolve(Uri.fromFile(file).toString())
                        // Leaving the lambda still runs the finally block, which recycles the
                        // encoded bitmap held in current.
                        return@execute
                    }
                    if (pass == 3) throw IllegalArgumentException("Image exceeds size limit")
                    // Trace from quality 85: pass 0 encodes at 85, pass 1 at 77, pass 2 at 69 on a
                    // 4/5-size bitmap, and pass 3 at 61 on a 16/25-size bitmap; a fourth oversize
                    // result throws.
                    encodeQuality = maxOf(60, encodeQuality - 8)
                    if (pass >= 1) {
                        // Integer 4/5 scaling, for example 1024x768 becomes 819x614.
                        val smaller = Bitmap.createScaledBitmap(rendered, maxOf(1, rendered.width * 4 / 5), maxOf(1, rendered.height * 4 / 5), true)
                        if (smaller != rendered) rendered.recycle()
                        rendered = smaller
                        current = smaller
                    }
                }
            } catch (error: Exception) {
                identityBusy.set(false)
                promise.reject("IDENTITY_IMAGE_ERROR", "Image processing failed", error)
            } finally {
                original?.recycle()
                current?.recycle()
                if (!delivered) output?.delete()
            }
        }
    }

    /**
     * Both file and content URIs go through the ContentResolver; a null stream becomes an
     * exception.
     */
    private fun openIdentityStream(uri: Uri): InputStream =
        reactApplicationContext.contentResolver.openInputStream(uri) ?: throw IllegalArgumentException("Cannot read image")

    /**
     * Resolves true only for a file URI whose canonical parent is exactly the canonical cache
     * directory and whose name matches a known prefix; canonical paths resolve .. and symlinks, so
     * a path leading outside the cache fails the parent check. A file that is already gone counts
     * as deleted, and any exception resolves false instead of rejecting.
     */
    @ReactMethod
    fun discardIdentityImage(uri: String, promise: Promise) {
        try {
            val parsed = Uri.parse(uri)
            val file = File(parsed.path ?: "").canonicalFile
            val cache = reactApplicationContext.cacheDir.canonicalFile
            val deleted = parsed.scheme == "file" && file.parentFile == cache &&
                file.name.matches(Regex("(?:identity_image_|resized_|cropped_)[a-zA-Z0-9_-]+\\.jpg")) &&
                (!file.exists() || file.delete())
            promise.resolve(deleted)
        } catch (_: Exception) {
            promise.resolve(false)
        }
    }

    /**
     * After shutdown, queued jobs still finish but new submissions are refused; imageWork turns
     * that refusal into a rejection.
     */
    override fun invalidate() {
        identityExecutor.shutdown()
        super.invalidate()
    }

    /**
     * Unlike the identity path, a string with no scheme is read as a plain file path, falling back
     * to the raw string when Uri gives no path.
     */
    internal fun openImage(uri: String): InputStream {
        val parsed = Uri.parse(uri)
        return if (parsed.scheme == "content") {
            reactApplicationContext.contentResolver.openInputStream(parsed)
                ?: throw IllegalArgumentException("Cannot open image")
        } else {
            if (parsed.scheme != null && parsed.scheme != "file") throw IllegalArgumentException("Local images only")
            File(parsed.path ?: uri).inputStream()
        }
    }

    /**
     * The outer catch covers a failed submission to the executor, for example after invalidate;
     * failures inside the job reject with the given code and the exception's message.
     */
    private fun imageWork(promise: Promise, code: String, operation: () -> String) {
        try {
            identityExecutor.execute {
                try {
                    promise.resolve(operation())
                } catch (error: Exception) {
                    promise.reject(code, error.message, error)
                }
            }
        } catch (error: Exception) {
            promise.reject(code, error.message, error)
        }
    }

    /**
     * Quality is clamped to 1..100, and a partly written file is deleted before the error is
     * rethrown.
     */
    internal fun exportJpeg(bitmap: Bitmap, quality: Int, prefix: String): String {
        val output = File.createTempFile(prefix, ".jpg", reactApplicationContext.cacheDir)
        try {
            output.outputStream().use { stream ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(1, 100), stream)) {
                    throw IllegalStateException("Image export failed")
                }
            }
            return Uri.fromFile(output).toString()
        } catch (error: Exception) {
            output.delete()
            throw error
        }
    }

    /**
     * Tries a region decoder so only the crop area is decoded; if creating it throws or returns
     * null, the whole image is decoded instead. Coordinates are clamped inside the image, so on
     * 100x80 an x of 90 with width 50 gives a 10-pixel-wide crop and a negative x becomes 0.
     */
    @ReactMethod
    fun crop(uri: String, x: Int, y: Int, width: Int, height: Int, promise: Promise) {
        imageWork(promise, "CROP_ERROR") {
            val decoder = try {
                openImage(uri).use { BitmapRegionDecoder.newInstance(it, false) }
            } catch (_: Exception) {
                null
            }
            if (decoder == null) {
                val bitmap = openImage(uri).use { BitmapFactory.decodeStream(it) }
                    ?: throw IllegalArgumentException("Could not decode image")
                try {
                    val left = x.coerceIn(0, bitmap.width - 1)
                    val top = y.coerceIn(0, bitmap.height - 1)
                    val cropWidth = width.coerceIn(1, bitmap.width - left)
                    val cropHeight = height.coerceIn(1, bitmap.height - top)
                    // When createBitmap hands back the source itself, only the outer finally
                    // recycles it.
                    val result = Bitmap.createBitmap(bitmap, left, top, cropWidth, cropHeight)
                    try {
                        exportJpeg(result, 95, "cropped_")
                    } finally {
                        if (result != bitmap) result.recycle()
                    }
                } finally {
                    bitmap.recycle()
                }
            } else {
                try {
                    val left = x.coerceIn(0, decoder.width - 1)
                    val top = y.coerceIn(0, decoder.height - 1)
                    val cropWidth = width.coerceIn(1, decoder.width - left)
                    val cropHeight = height.coerceIn(1, decoder.height - top)
                    // Rect's right and bottom are exclusive, so left + cropWidth stays within the
                    // image width.
                    val bitmap = decoder.decodeRegion(Rect(left, top, left + cropWidth, top + cropHeight), null)
                        ?: throw IllegalArgumentException("Could not decode crop")
                    try {
                        exportJpeg(bitmap, 95, "cropped_")
                    } finally {
                        bitmap.recycle()
                    }
                } finally {
                    decoder.recycle()
                }
            }
        }
    }

    /**
     * The output is exactly width by height, so the aspect ratio is not preserved.
     */
    @ReactMethod
    fun resize(uri: String, width: Int, height: Int, quality: Int, promise: Promise) {
        imageWork(promise, "RESIZE_ERROR") {
            if (width <= 0 || height <= 0) throw IllegalArgumentException("Invalid image size")
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            openImage(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw IllegalArgumentException("Could not decode image")
            }
            // Subsample while both sides stay at least the requested size
            var sampleSize = 1
            // Example: 4000x3000 to 800x600 passes at 2 (2000x1500) and at 4 (1000x750), then
            // stops at 8 because 500 < 800, so sampleSize is 4 and the decode is scaled from
            // 1000x750 to 800x600.
            while (bounds.outWidth / (sampleSize * 2) >= width &&
                bounds.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2
            }
            val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            val sampled = openImage(uri).use { BitmapFactory.decodeStream(it, null, decodeOptions) }
                ?: throw IllegalArgumentException("Could not decode image")
            try {
                val result = Bitmap.createScaledBitmap(sampled, width, height, true)
                try {
                    exportJpeg(result, quality, "resized_")
                } finally {
                    if (result != sampled) result.recycle()
                }
            } finally {
                sampled.recycle()
            }
        }
    }
}
