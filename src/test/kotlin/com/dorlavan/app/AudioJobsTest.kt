/*
 * Drives PostAudioProcessor.process with 16-bit PCM WAV files built in memory and written to app
 * storage. Each call answers through a callback whose first value is an error code or null and
 * whose second is a result map. The tests cover trimming by milliseconds, the filter presets, the
 * error codes for rejected input or output paths, and content URIs that are first copied into the
 * cache. The WAV layout is rebuilt by wav and read back by samplesOf, so both assume the same
 * 44-byte header.
 */
package com.dorlavan.app

import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AudioJobsTest : AppTest() {
  /**
   * Builds a canonical 44-byte header. The RIFF size is 36 plus the data length, the byte rate is
   * rate × channels × 2, the block align is channels × 2 and there are 16 bits per sample.
   * Example: 16000 mono samples give 32000 data bytes and a 32044-byte array.
   */
  private fun wav(samples: ShortArray, rate: Int = 16_000, channels: Int = 1): ByteArray {
    val data = samples.size * 2
    return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
      put("RIFF".toByteArray()); putInt(36 + data); put("WAVE".toByteArray())
      put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(channels.toShort()); putInt(rate)
      putInt(rate * channels * 2); putShort((channels * 2).toShort()); putShort(16)
      put("data".toByteArray()); putInt(data)
      samples.forEach { putShort(it) }
    }.array()
  }

  /**
   * A 440 Hz sine at a 16 kHz rate. The default count of 16000 gives one second, so each
   * millisecond is 16 samples.
   */
  private fun tone(amplitude: Double, count: Int = 16_000) =
    ShortArray(count) { (amplitude * sin(2 * PI * 440 * it / 16_000.0)).toInt().toShort() }

  private fun samplesOf(file: File): ShortArray {
    val buffer = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    // Skips the 44-byte header and reads the rest as little-endian 16-bit samples.
    buffer.position(44)
    return ShortArray(buffer.remaining() / 2) { buffer.short }
  }

  private fun write(name: String, bytes: ByteArray) = File(app.filesDir, name).apply { writeBytes(bytes) }

  @Suppress("UNCHECKED_CAST")
  private fun process(input: String, output: String?, start: Double, end: Double, preset: String): Pair<Any?, Map<String, Any?>?> {
    // Only the last callback is used, so any earlier callbacks are ignored.
    val answer = call("PostAudioProcessor", "process", input, output, start, end, preset).callbacks.last()
    return answer[0] to answer[1] as Map<String, Any?>?
  }

  @Test
  fun noneCopiesTheTrimmedRangeWithAValidHeader() {
    val samples = tone(8000.0)
    val input = write("voice.wav", wav(samples))
    // Trimming 250–750 ms at 16 samples per ms selects samples 4000 up to 12000.
    val (error, result) = process(input.path, null, 250.0, 750.0, "none")
    assertEquals(null, error)
    val output = File(Uri.parse(result!!["uri"] as String).path!!)
    val bytes = output.readBytes()
    assertEquals("RIFF", String(bytes, 0, 4))
    // The output must equal, byte for byte, a fresh WAV of just those 8000 samples. This proves
    // both the copied range and the rewritten header sizes.
    assertArrayEquals(wav(samples.copyOfRange(4000, 12000)), bytes)
    assertEquals(500L, result["durationMs"])
    assertEquals(bytes.size.toLong(), result["byteLength"])
    assertEquals(250L, result["trimStartMs"])
    assertEquals(750L, result["trimEndMs"])
    // An end of 0 means through the end of the input, so the one-second file reports trimEndMs
    // 1000.
    assertEquals(1000L, process(input.path, null, 0.0, 0.0, "none").second!!["trimEndMs"])
  }

  @Test
  fun presetsFilterAndRaiseQuietInputWithinRange() {
    // An amplitude of 2000 is quiet enough that every preset must lift the peak above 3000, that
    // is 2000 × 1.5.
    val quiet = tone(2000.0)
    val input = write("quiet.wav", wav(quiet))
    // " Studio " checks that the preset name is trimmed and lowercased before matching, and that
    // the result reports it in that form.
    for (preset in listOf("clean", "warm", "bright", " Studio ")) {
      val (error, result) = process(input.path, null, 0.0, 0.0, preset)
      assertEquals(null, error)
      assertEquals(preset.trim().lowercase(), result!!["preset"])
      val out = samplesOf(File(Uri.parse(result["uri"] as String).path!!))
      assertFalse(out.contentEquals(quiet))
      assertTrue(out.maxOf { it.toInt() } > 2000 * 1.5)
    }
  }

  @Test
  fun errorsAnswerTheirCodes() {
    val input = write("in.wav", wav(tone(8000.0)))
    assertEquals("AUDIO_PRESET_UNSUPPORTED", process(input.path, null, 0.0, 0.0, "robot").first)
    val stereo = write("stereo.wav", wav(tone(8000.0), channels = 2))
    // The stereo file is refused even though the rest of its header is valid, since only mono
    // input is accepted.
    assertEquals("AUDIO_WAV_MONO_REQUIRED", process(stereo.path, null, 0.0, 0.0, "none").first)
    val cd = write("cd.wav", wav(tone(8000.0), rate = 44_100))
    // A rate of 44100 is refused while 16000 passes elsewhere, so the rate check is stricter than
    // a header sanity check.
    assertEquals("AUDIO_WAV_SAMPLE_RATE_INVALID", process(cd.path, null, 0.0, 0.0, "none").first)
    // Equal start and end leave no samples and give AUDIO_TRIM_EMPTY.
    assertEquals("AUDIO_TRIM_EMPTY", process(input.path, null, 600.0, 600.0, "none").first)
    // A path outside the app's directories is refused as output.
    assertEquals("AUDIO_OUTPUT_PATH_NOT_ALLOWED", process(input.path, "/tmp/out.wav", 0.0, 0.0, "none").first)
    assertEquals("AUDIO_OUTPUT_EQUALS_INPUT", process(input.path, input.path, 0.0, 0.0, "none").first)
    // An output named .mp3 is not refused. It is written as .wav beside it, and the answer carries
    // the canonical file URI.
    val renamed = process(input.path, File(app.filesDir, "out.mp3").path, 0.0, 0.0, "none").second!!
    assertEquals(Uri.fromFile(File(app.filesDir, "out.wav").canonicalFile).toString(), renamed["uri"])
  }

  @Test
  fun contentInputIsCopiedAndTheCopyRemoved() {
    // The content URI is served by the resolver shadow. After processing, the cache folder for
    // copied input exists but is empty, so the temporary copy was deleted.
    val uri = Uri.parse("content://media/voice/1")
    shadowOf(app.contentResolver).registerInputStream(uri, wav(tone(8000.0)).inputStream())
    val (error, result) = process(uri.toString(), null, 0.0, 0.0, "none")
    assertEquals(null, error)
    assertEquals(1000L, result!!["durationMs"])
    assertEquals(0, File(app.cacheDir, "post-audio-input").listFiles()!!.size)
  }
}
