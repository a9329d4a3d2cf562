/*
 * Exercises ImageManipulator's identity-image preparation, discard, crop and resize on images
 * generated on disk. prepareIdentityImage reads a local file URI, applies EXIF orientation, scales
 * to a longest side and compresses under a byte cap into cacheDir. It allows one job at a time,
 * answering IMAGE_BUSY to overlapping calls, and leaves no identity_image_ temporary file when it
 * fails. discardIdentityImage deletes only files that sit directly in cacheDir with an accepted
 * prefix. Crop clamps its box to the image, and resize gives the exact requested size.
 */
package com.dorlavan.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ImageJobsTest : AppTest() {
  /** A blue image with a red block in its top-left corner, or noise, written as JPEG or PNG. */
  private fun image(name: String, width: Int, height: Int, noise: Boolean = false, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): File {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    // A fixed seed makes the noise the same on every run. Random opaque pixels compress poorly,
    // which the size-cap failures rely on.
    val random = Random(7)
    for (y in 0 until height) for (x in 0 until width) {
      // Otherwise the top-left quarter is red and the rest blue, so a 400 × 300 image has a 100 ×
      // 75 red block.
      bitmap.setPixel(x, y, if (noise) random.nextInt() or 0xFF000000.toInt() else if (x < width / 4 && y < height / 4) Color.RED else Color.BLUE)
    }
    val file = File(app.filesDir, name)
    file.outputStream().use { bitmap.compress(format, 95, it) }
    return file
  }

  private fun uri(file: File) = Uri.fromFile(file).toString()

  private fun decode(uri: Any?) = BitmapFactory.decodeFile(Uri.parse(uri as String).path)

  private fun cacheFiles(prefix: String) = app.cacheDir.listFiles()!!.filter { it.name.startsWith(prefix) }

  /**
   * The loose thresholds let JPEG colour shifts still count as red.
   */
  private fun isRed(color: Int) = Color.red(color) > 200 && Color.blue(color) < 60

  @Test
  fun identityImageIsUprightScaledAndUnderMaxBytes() {
    val source = image("tagged.jpg", 1600, 1200)
    // Orientation 6 asks for a 90-degree clockwise turn, so 1600 × 1200 becomes 1200 × 1600.
    // Scaling to a longest side of 800 then gives 600 × 800.
    ExifInterface(source).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
    // The arguments are the longest side 800, quality 80 and a cap of 200000 bytes.
    val answer = call("ImageManipulator", "prepareIdentityImage", uri(source), 800, 80, 200_000)
    val output = File(Uri.parse(answer.value as String).path!!)
    assertEquals(app.cacheDir.canonicalFile, output.parentFile!!.canonicalFile)
    assertTrue(output.length() <= 200_000)
    val bitmap = decode(answer.value)
    assertEquals(600, bitmap.width)
    assertEquals(800, bitmap.height)
    // Turned 90 degrees clockwise: the top-left corner is now the top-right one.
    assertTrue(isRed(bitmap.getPixel(bitmap.width - 20, 20)))
    assertFalse(isRed(bitmap.getPixel(20, 20)))
  }

  @Test
  fun identityImageRejectsBadLimitsRemoteUrisAndLeavesNoTempFileOnFailure() {
    val source = image("plain.png", 300, 300, format = Bitmap.CompressFormat.PNG)
    // Each pair has one value just past a bound: side 255 or 2049, or byte cap 1023 or 2097153.
    for (limits in listOf(listOf(255, 2000), listOf(2049, 2000), listOf(512, 1023), listOf(512, 2097153))) {
      assertEquals("IDENTITY_IMAGE_ERROR", call("ImageManipulator", "prepareIdentityImage", uri(source), limits[0], 80, limits[1]).errorCode)
    }
    // A remote http URI is refused.
    assertEquals("IDENTITY_IMAGE_ERROR", call("ImageManipulator", "prepareIdentityImage", "http://127.0.0.1/a.jpg", 512, 80, 100_000).errorCode)
    val noisy = image("noise.png", 2048, 2048, noise = true, format = Bitmap.CompressFormat.PNG)
    // A 2048 × 2048 noise image cannot be squeezed under 1024 bytes, so the job fails. The check
    // below then shows that its temporary file was removed.
    assertEquals("IDENTITY_IMAGE_ERROR", call("ImageManipulator", "prepareIdentityImage", uri(noisy), 2048, 85, 1024).errorCode)
    assertEquals(emptyList<File>(), cacheFiles("identity_image_"))
  }

  @Test
  fun identityImageRunsOneJobAtATime() {
    val noisy = image("big.png", 2048, 2048, noise = true, format = Bitmap.CompressFormat.PNG)
    // The first job is started without waiting, so the second arrives while it runs and is refused
    // at once.
    val first = bridge.start("ImageManipulator", "prepareIdentityImage", listOf(uri(noisy), 2048, 85, 2_000_000))
    val second = bridge.call("ImageManipulator", "prepareIdentityImage", listOf(uri(noisy), 2048, 85, 2_000_000))
    assertEquals("IMAGE_BUSY", second.errorCode)
    assertTrue(bridge.await(first).value is String)
    // A call made from inside the previous answer, refused or resolved, is accepted.
    val module = bridge.module("ImageManipulator") as ImageManipulatorModule
    val answers = mutableListOf<String?>()
    val done = CountDownLatch(3)
    // The promise callbacks record each outcome, then start the next call from inside the answer.
    // Rejections carry a map whose code field is read.
    fun prepare(maxBytes: Int, then: () -> Unit) = module.prepareIdentityImage(uri(noisy), 2048, 85, maxBytes, PromiseImpl(
      { answers += "resolved"; then(); done.countDown() },
      { answers += (it[0] as ReadableMap).getString("code"); then(); done.countDown() }))
    // The chain is a refused job, then two accepted ones. It only completes if the busy state is
    // released before each answer is delivered.
    prepare(1023) { prepare(2_000_000) { prepare(2_000_000) {} } }
    // Waits up to 60 seconds for all three answers.
    assertTrue(done.await(60, TimeUnit.SECONDS))
    assertEquals(listOf("IDENTITY_IMAGE_ERROR", "resolved", "resolved"), answers)
  }

  @Test
  fun discardDeletesOnlyOwnTempFilesInTheCache() {
    val own = File(app.cacheDir, "identity_image_123.jpg").apply { writeText("x") }
    // Discarding deletes the file. A second discard of the now missing file still answers true.
    assertEquals(true, call("ImageManipulator", "discardIdentityImage", uri(own)).value)
    assertFalse(own.exists())
    assertEquals(true, call("ImageManipulator", "discardIdentityImage", uri(own)).value)
    val resized = File(app.cacheDir, "resized_9.jpg").apply { writeText("x") }
    // The resized_ prefix is accepted alongside identity_image_.
    assertEquals(true, call("ImageManipulator", "discardIdentityImage", uri(resized)).value)
    val other = File(app.cacheDir, "photo.jpg").apply { writeText("x") }
    val nested = File(app.cacheDir, "sub/identity_image_1.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
    val outside = File(app.filesDir, "identity_image_2.jpg").apply { writeText("x") }
    // Refused are a wrong prefix, a nested folder, a file outside the cache, a path that climbs
    // out through "..", and a content URI. Each answers false and leaves its file in place.
    for (uri in listOf(uri(other), uri(nested), uri(outside), "file://${app.cacheDir}/sub/../../files/identity_image_2.jpg", "content://x/identity_image_3.jpg")) {
      assertEquals(false, call("ImageManipulator", "discardIdentityImage", uri).value)
    }
    assertTrue(other.exists() && nested.exists() && outside.exists())
  }

  @Test
  fun cropTakesTheRegionAndClampsTheBox() {
    val source = image("crop.png", 400, 300, format = Bitmap.CompressFormat.PNG)
    // The box 0, 0, 100, 75 is exactly the red quarter, so its centre pixel is red.
    val corner = decode(call("ImageManipulator", "crop", uri(source), 0, 0, 100, 75).value)
    assertEquals(100 to 75, corner.width to corner.height)
    assertTrue(isRed(corner.getPixel(50, 37)))
    // Starting at x 390 leaves only 10 columns. A y of 500 lies past the 300 rows, yet the result
    // still has one row instead of failing.
    val clamped = decode(call("ImageManipulator", "crop", uri(source), 390, 500, 50, 50).value)
    assertEquals(10 to 1, clamped.width to clamped.height)
  }

  @Test
  fun resizeGivesExactSizeAndRejectsBadInput() {
    val source = image("resize.jpg", 400, 300)
    // The output is exactly 123 × 77, so the aspect ratio is not kept.
    val resized = decode(call("ImageManipulator", "resize", uri(source), 123, 77, 90).value)
    assertEquals(123 to 77, resized.width to resized.height)
    assertEquals("RESIZE_ERROR", call("ImageManipulator", "resize", uri(source), 0, 77, 90).errorCode)
    assertEquals("RESIZE_ERROR", call("ImageManipulator", "resize", uri(source), 10, 0, 90).errorCode)
    // A file that does not decode as an image gives RESIZE_ERROR, just as a zero width or height
    // does.
    val junk = File(app.filesDir, "junk.jpg").apply { writeText("not an image") }
    assertEquals("RESIZE_ERROR", call("ImageManipulator", "resize", uri(junk), 10, 10, 90).errorCode)
  }
}
