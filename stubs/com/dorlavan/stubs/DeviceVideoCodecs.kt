/*
 * Stand-in for the device's video codecs, which a JVM does not have. Built on Robolectric's own
 * media shadows: an H.264 (video/avc) encoder and decoder that pass YUV 4:2:0 frames through
 * unchanged (the decoder, as a device's does, holds a couple of frames until later input or the
 * end of stream; the encoder takes no input while its last output is still to be taken), Images
 * over their buffers for getInputImage and getOutputImage (Robolectric gives none), and source
 * videos for MediaExtractor that the run registers: a video track of N frames made from an image,
 * and optionally an audio track, read one sample at a time with its time.
 * Robolectric's MediaMuxer shadow writes the samples to the output file as they come.
 */
package com.dorlavan.stubs

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

object DeviceVideoCodecs {
  /** Room for one 4:2:0 frame of up to 1088 x 1920. */
  private const val FRAME_BUFFER_BYTES = 1088 * 1920 * 3 / 2
  private const val AUDIO_SAMPLE_BYTES = 1024
  private const val AUDIO_SAMPLE_US = 1_000_000L * 1024 / 48_000

  /** Per source path, each track's sample size, duration and data. */
  internal class Track(val sampleBytes: Int, val sampleUs: Long, val data: ByteArray) {
    val samples get() = data.size / sampleBytes
  }
  internal val sources = HashMap<String, List<Track>>()

  /** Registers the H.264 encoder and decoder. */
  fun install() {
    val passThrough = ShadowMediaCodec.CodecConfig(FRAME_BUFFER_BYTES, FRAME_BUFFER_BYTES) { input, output -> output.put(input) }
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough)
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough)
  }

  /**
   * A source video at path: frames copies of the image at frameRate, then audioSamples of audio.
   * Without withDuration its video track, as some containers give, has no duration.
   */
  fun addSource(path: String, image: Bitmap, frames: Int, frameRate: Int, audioSamples: Int = 0, withDuration: Boolean = true) {
    val tracks = mutableListOf<Track>()
    val source = DataSource.toDataSource(path)
    if (frames > 0) {
      val frame = i420(image)
      val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, image.width, image.height).apply {
        setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
        if (withDuration) setLong(MediaFormat.KEY_DURATION, frames * 1_000_000L / frameRate)
      }
      val data = ByteArray(frame.size * frames) { frame[it % frame.size] }
      ShadowMediaExtractor.addTrack(source, format, data)
      tracks += Track(frame.size, 1_000_000L / frameRate, data)
    }
    if (audioSamples > 0) {
      val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 1)
      val data = ByteArray(AUDIO_SAMPLE_BYTES * audioSamples) { (it / AUDIO_SAMPLE_BYTES).toByte() }
      ShadowMediaExtractor.addTrack(source, format, data)
      tracks += Track(AUDIO_SAMPLE_BYTES, AUDIO_SAMPLE_US, data)
    }
    sources[path] = tracks
  }

  /** The image as planar 4:2:0 (BT.601, limited range), as a camera would record it. */
  fun i420(image: Bitmap): ByteArray {
    val w = image.width
    val h = image.height
    val out = ByteArray(w * h * 3 / 2)
    for (y in 0 until h) for (x in 0 until w) {
      val c = image.getPixel(x, y)
      val r = c shr 16 and 0xFF
      val g = c shr 8 and 0xFF
      val b = c and 0xFF
      out[y * w + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
      if (x % 2 == 0 && y % 2 == 0) {
        val i = (y / 2) * (w / 2) + x / 2
        out[w * h + i] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
        out[w * h * 5 / 4 + i] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
      }
    }
    return out
  }

  /** A planar 4:2:0 Image over a codec buffer. */
  internal class PlanarImage(data: ByteBuffer, private val w: Int, private val h: Int) : Image() {
    private val planes = arrayOf(plane(data, 0, w * h, w), plane(data, w * h, w * h / 4, w / 2), plane(data, w * h * 5 / 4, w * h / 4, w / 2))

    private fun plane(data: ByteBuffer, offset: Int, size: Int, rowStride: Int): Plane {
      val slice = data.duplicate().apply { clear(); position(offset); limit(offset + size) }.slice()
      return object : Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer() = slice
      }
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes
    /**
     * Closing does nothing and the planes stay readable, whereas a real Image throws
     * IllegalStateException on any use after close.
     */
    override fun close() {}
  }
}

@Implements(MediaCodec::class)
class ShadowDeviceCodec : ShadowMediaCodec() {
  @RealObject private lateinit var codec: MediaCodec

  private fun image(buffer: ByteBuffer?): Image? {
    val format = codec.inputFormat
    return buffer?.let { DeviceVideoCodecs.PlanarImage(it, format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)) }
  }

  @Implementation
  protected fun getInputImage(index: Int): Image? = image(codec.getInputBuffer(index))

  @Implementation
  protected fun getOutputImage(index: Int): Image? = image(codec.getOutputBuffer(index))

  private var decoder = false
  private var inside = 0
  private var ended = false
  private var working = false

  @Implementation
  override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
    super.__constructor__(name, nameIsType, encoder)
    decoder = !encoder
  }

  @Implementation
  override fun native_queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
    super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags)
    if (flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) ended = true else inside++
    working = true
  }

  /**
   * The encoder, as one with lookahead whose input buffers are all busy, waits for its output to be
   * taken.
   */
  @Implementation
  override fun native_dequeueInputBuffer(timeoutUs: Long): Int =
    if (!decoder && inside > 0) MediaCodec.INFO_TRY_AGAIN_LATER else super.native_dequeueInputBuffer(timeoutUs)

  /**
   * A codec's first call after an input times out while it works on that input, and the decoder
   * hands a frame out only while more than two are inside it, until the end of stream.
   */
  @Implementation
  override fun native_dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
    if (working || (decoder && !ended && inside <= 2)) {
      working = false
      return MediaCodec.INFO_TRY_AGAIN_LATER
    }
    val index = super.native_dequeueOutputBuffer(info, timeoutUs)
    if (index >= 0 && info.size > 0) inside--
    return index
  }
}

@Implements(MediaExtractor::class)
class ShadowSourceVideo : ShadowMediaExtractor() {
  private var tracks: List<DeviceVideoCodecs.Track> = emptyList()
  private var selected = -1
  private var sample = 0

  @Implementation
  override fun setDataSource(path: String) {
    super.setDataSource(path)
    tracks = DeviceVideoCodecs.sources[path].orEmpty()
  }

  @Implementation
  override fun selectTrack(index: Int) {
    super.selectTrack(index)
    selected = index
    sample = 0
  }

  /** Reads one sample at offset, leaving the buffer's position where it was, as the device does. */
  @Implementation
  override fun readSampleData(byteBuf: ByteBuffer, offset: Int): Int {
    val track = tracks.getOrNull(selected) ?: return super.readSampleData(byteBuf, offset)
    if (sample >= track.samples) return -1
    byteBuf.duplicate().apply { clear(); position(offset) }.put(track.data, sample * track.sampleBytes, track.sampleBytes)
    return track.sampleBytes
  }

  @Implementation
  override fun advance(): Boolean {
    val track = tracks.getOrNull(selected) ?: return super.advance()
    if (sample < track.samples) sample++
    return sample < track.samples
  }

  /** Every sample is a sync sample, so a seek goes to the sample that starts at or before timeUs. */
  @Implementation
  protected fun seekTo(timeUs: Long, mode: Int) {
    // The mode is ignored: unlike MediaExtractor, SEEK_TO_NEXT_SYNC and SEEK_TO_CLOSEST_SYNC also
    // land on the sample at or before timeUs. With no track selected the seek does nothing.
    val track = tracks.getOrNull(selected) ?: return
    sample = (timeUs / track.sampleUs).toInt().coerceIn(0, track.samples)
  }

  @Implementation
  protected fun getSampleTime(): Long {
    val track = tracks.getOrNull(selected) ?: return -1
    return if (sample < track.samples) sample * track.sampleUs else -1
  }
}
