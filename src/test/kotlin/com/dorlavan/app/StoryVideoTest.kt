package com.dorlavan.app

import android.graphics.Bitmap
import android.graphics.Color
import com.dorlavan.stubs.DeviceVideoCodecs
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class StoryVideoTest : AppTest() {
  /**
   * These are the Y, U and V bytes a red frame is expected to carry, compared below against the
   * luma plane and the two chroma planes.
   */
  private val red = Triple(82, 90, 240)

  @Before
  fun codecs() = DeviceVideoCodecs.install()

  private fun redImage(width: Int, height: Int, name: String? = null): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
    if (name != null) File(app.filesDir, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return bitmap
  }

  /** The Y value at (x, y) of frame n in a file of raw 4:2:0 frames. */
  private fun luma(bytes: ByteArray, n: Int, width: Int, height: Int, x: Int, y: Int) =
    bytes[n * width * height * 3 / 2 + y * width + x].toInt() and 0xFF

  @Test
  fun stillImageBecomesEvenSizedFramesInBothForms() {
    // The odd size 1081 × 1921 is expected to be rounded down to the even 1080 × 1920, and 1.5 s
    // at 2 frames a second gives 3 frames of 1080 × 1920 × 3 / 2 bytes each.
    redImage(1081, 1921, "red.png")
    val image = File(app.filesDir, "red.png").path
    val output = File(app.cacheDir, "still.mp4").path
    val answer = call("StoryVideoEncoder", "encodeFrameToVideo", image, output, 1081, 1921, 1.5, 2)
    assertEquals(listOf(null, output), answer.callbacks.single())
    val bytes = File(output).readBytes()
    val frame = 1080 * 1920 * 3 / 2
    assertEquals(3 * frame, bytes.size)
    for (n in 0 until 3) {
      assertEquals(red.first, luma(bytes, n, 1080, 1920, 540, 960))
      // The U plane starts right after the Y plane, and the V plane starts a quarter of the Y size
      // later, at width × height × 5 / 4.
      assertEquals(red.second, bytes[n * frame + 1080 * 1920 + 100].toInt() and 0xFF)
      assertEquals(red.third, bytes[n * frame + 1080 * 1920 * 5 / 4 + 100].toInt() and 0xFF)
    }
    assertEquals(output, call("StoryVideoEncoder", "encodeFrameToVideoAsync", image, output, 1081, 1921, 1.5, 2).value)
    File(app.filesDir, "junk.png").writeText("no image")
    // An undecodable image and a frame rate of 0 must each put an error in the first callback
    // argument.
    assertNotNull(call("StoryVideoEncoder", "encodeFrameToVideo", File(app.filesDir, "junk.png").path, output, 100, 100, 1.0, 2).callbacks.single()[0])
    assertNotNull(call("StoryVideoEncoder", "encodeFrameToVideo", image, output, 100, 100, 1.0, 0).callbacks.single()[0])
  }

  @Test
  fun videoIsComposedWithTransformTextAndAudioUpToItsDuration() {
    val source = File(app.filesDir, "source.mp4").path
    DeviceVideoCodecs.addSource(source, redImage(64, 48), frames = 10, frameRate = 10, audioSamples = 60)
    val texts = """[{"text":"Hi","hasBg":true,"x":50,"y":50}]"""
    val answer = call("StoryVideoEncoder", "reencodeVideoToStory", source, "", 360, 640, 1.0, 30, "{}", texts)
    assertEquals(listOf<Any?>(1L), answer.callbacks[0])
    val (error, path, duration) = answer.callbacks[1]
    assertEquals(null, error)
    // Ten frames at 10 frames a second give 1,000,000 microseconds.
    assertEquals(1_000_000L, duration)
    val output = File(path as String)
    assertEquals(File(app.cacheDir, "story_video_exports"), output.parentFile)
    val bytes = output.readBytes()
    // Every one of the ten frames, though the decoder still held some at its end of input and the
    // encoder took no input while its output waited, then the 47 audio samples that start within
    // the first second.
    assertEquals(10 * 360 * 640 * 3 / 2 + 47 * 1024, bytes.size)
    for (n in 0 until 10) {
      assertEquals(red.first, luma(bytes, n, 360, 640, 10, 10))
      // Only the text entry can change this pixel from red, so 235 here shows the text layer drawn
      // on every frame.
      assertEquals(235, luma(bytes, n, 360, 640, 134, 317))
    }
    val progress = bridge.events.filter { it.first == "StoryVideoEncoderProgress" }.map { (it.second as Number).toDouble() }
    // Progress events must never fall and must end at exactly 1.
    assertEquals(progress.sorted(), progress)
    assertEquals(1.0, progress.last(), 0.0)

    val moved = call("StoryVideoEncoder", "reencodeVideoToStoryAsync", source, "", 360, 640, 1.0, 30, """{"x":40,"scale":0.5}""", "[]").value as Map<*, *>
    assertEquals(1_000_000L, moved["durationUs"])
    val movedBytes = File(moved["path"] as String).readBytes()
    // After scale 0.5 and x 40, x 10 on row 320 must read 16 rather than red while x 220 stays
    // red, so the picture was moved and shrunk.
    assertEquals(16, luma(movedBytes, 0, 360, 640, 10, 320))
    assertEquals(red.first, luma(movedBytes, 0, 360, 640, 220, 320))
  }

  @Test
  fun sourceWithoutADurationIsScannedForItsLastFrame() {
    val source = File(app.filesDir, "undated.mp4").path
    DeviceVideoCodecs.addSource(source, redImage(64, 48), frames = 40, frameRate = 20, audioSamples = 94, withDuration = false)
    val done = call("StoryVideoEncoder", "reencodeVideoToStoryAsync", source, "", 360, 640, 1.0, 30, "{}", "[]").value as Map<*, *>
    // The last frame starts at 1.95 s: all 40 frames are kept, and the 92 audio samples that start by then.
    assertEquals(1_950_000L, done["durationUs"])
    assertEquals(40 * 360 * 640 * 3 / 2 + 92 * 1024, File(done["path"] as String).readBytes().size)
  }

  @Test
  fun sourceWithoutVideoFailsAndLeavesNoFile() {
    val source = File(app.filesDir, "voice.m4a").path
    DeviceVideoCodecs.addSource(source, redImage(8, 8), frames = 0, frameRate = 10, audioSamples = 10)
    val done = call("StoryVideoEncoder", "reencodeVideoToStory", source, "", 360, 640, 1.0, 30, "{}", "[]").callbacks.last()
    // A source with no video frames fails with a message naming the missing track, and it leaves
    // the export folder empty.
    assertTrue((done[0] as String).contains("no video track"))
    assertEquals(0, File(app.cacheDir, "story_video_exports").list()!!.size)
    assertEquals("STORY_REENCODE_FAILED", call("StoryVideoEncoder", "reencodeVideoToStoryAsync", source, "", 360, 640, 1.0, 30, "{}", "[]").errorCode)
  }
}
