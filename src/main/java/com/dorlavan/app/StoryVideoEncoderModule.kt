/*
 * Turns either one still image or an existing local video into an H.264 MP4, and each call does
 * its codec work on a thread of its own. For a still image, the picture is scaled, converted once
 * to planar YUV and queued to the encoder as the same frame again and again. For a video, each
 * decoded frame is drawn onto a canvas with rotation, cover cropping, the user transform and text
 * boxes, converted to YUV and queued to the encoder. The source's audio samples are then copied
 * into the same muxer. Results reach JavaScript through callbacks or a promise, and re-encode
 * progress goes out as a device event.
 */
package com.dorlavan.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Кодирование сторис в H.264 MP4 (статичный фото-кадр и перекодирование видео)
 * на нативном фоновом потоке, с прогрессом через DeviceEvent.
 */
class StoryVideoEncoderModule(
  private val appContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(appContext) {
  /**
   * JavaScript reaches this module under the name returned here.
   */
  override fun getName(): String = "StoryVideoEncoder"

  /**
   * One text box parsed from JSON. drawTexts reads x and y as percentages of the output width and
   * height, multiplies the box size by scale, and treats rotation as radians.
   */
  private data class TextOverlay(
    val text: String,
    val hasBg: Boolean,
    val x: Double,
    val y: Double,
    val scale: Double,
    val rotation: Double,
  )

  /**
   * Callback form of the still-frame encode. On success the callback gets (null, outputPath); on
   * failure it gets (message, null).
   */
  @ReactMethod
  fun encodeFrameToVideo(
    imagePath: String,
    outputPath: String,
    width: Int,
    height: Int,
    durationSeconds: Double,
    frameRate: Int,
    callback: Callback,
  ) {
    /**
     * No thread pool is used, so every call starts a new thread and concurrent calls encode in
     * parallel.
     */
    Thread {
      try {
        encodeStaticFrame(imagePath, outputPath, width, height, durationSeconds, frameRate)
        callback.invoke(null, outputPath)
      } catch (e: Throwable) {
        callback.invoke(e.message ?: "encode failed", null)
      }
    }.start()
  }

  private fun encodeStaticFrame(
    imagePath: String,
    outputPath: String,
    width: Int,
    height: Int,
    durationSeconds: Double,
    frameRate: Int,
  ) {
    var bitmap = BitmapFactory.decodeFile(imagePath)
      ?: throw IllegalStateException("cannot decode image: $imagePath")
    // Odd sizes are rounded down so the 2x2 chroma subsampling divides evenly. For example 1081
    // becomes 1080, while 1 becomes 0 and is rejected just below.
    val w = even(width)
    val h = even(height)
    if (w <= 0 || h <= 0) {
      bitmap.recycle()
      throw IllegalStateException("invalid target dimensions ${width}x${height}")
    }
    // The image is stretched to exactly w by h, so its aspect ratio is not kept.
    if (bitmap.width != w || bitmap.height != h) {
      val scaled = Bitmap.createScaledBitmap(bitmap, w, h, true)
      bitmap.recycle()
      bitmap = scaled
    }

    // For example 30 fps for 5.0 s gives 150 frames. A duration of 0.01 s gives 0.3, which
    // truncates to 0 and is raised to one frame.
    val totalFrames = (frameRate * durationSeconds).toLong().coerceAtLeast(1L).toInt()
    // Roughly 8 bits per pixel, clamped. 1080x1920 gives 16,588,800 bps, which is inside the
    // range. 320x240 gives 614,400 bps, which is raised to 1,500,000.
    val bitrate = (w * h * 8).coerceIn(1_500_000, 30_000_000)
    // 30 fps gives 33,333 µs per frame. A frameRate of 0 throws ArithmeticException here, and the
    // caller's catch turns it into an error result.
    val frameDurationUs = 1_000_000L / frameRate

    // I420 layout: a full-size Y plane, then U and V planes of a quarter size each. With w and h
    // even, 1080x1920 gives 2,073,600 luma bytes and 518,400 bytes per chroma plane.
    val ySize = w * h
    val yData = ByteArray(ySize)
    val uData = ByteArray(ySize / 4)
    val vData = ByteArray(ySize / 4)
    // The conversion runs once, and every queued frame reuses these same bytes.
    bitmapToYuv420(bitmap, yData, uData, vData, w, h)

    val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
    // Configuring and opening the muxer sit in one try, so a failure in either still releases the
    // encoder and recycles the bitmap before rethrowing.
    val muxer = try {
      val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h)
      format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
      format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
      format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
      // The key frame interval in seconds is the duration truncated, at least 1. For example 5.9 s
      // gives 5 and 0.5 s gives 1.
      format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, durationSeconds.toInt().coerceAtLeast(1))
      setVbrIfSupported(encoder, format)
      encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
      encoder.start()

      val outFile = File(outputPath)
      // Any existing file at the output path is deleted before the muxer opens it.
      if (outFile.exists()) outFile.delete()
      MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    } catch (e: Throwable) {
      // A size the codec refuses or an output the muxer can't open still releases both.
      releaseCodec(encoder)
      bitmap.recycle()
      throw e
    }
    var trackIndex = -1
    var muxerStarted = false
    var framesSubmitted = 0L
    var encodePtsUs = 0L
    var inputDone = false
    var encoderDone = false
    val bufferInfo = MediaCodec.BufferInfo()

    try {
      while (!encoderDone) {
        if (!inputDone) {
          // Both dequeue calls wait at most 10 ms (10,000 µs), so the loop alternates between
          // feeding and draining without blocking on either side.
          val inIndex = encoder.dequeueInputBuffer(10_000)
          if (inIndex >= 0) {
            if (framesSubmitted < totalFrames) {
              // getInputImage exposes the planes with their row and pixel strides. When it returns
              // null, the packed I420 arrays are written back to back into the flat buffer
              // instead.
              val input = encoder.getInputImage(inIndex)
              if (input != null) {
                copyPlanesToImage(input, yData, uData, vData, w, h)
                input.close()
                // A frame is w*h*3/2 bytes, for example 3,110,400 bytes for 1080x1920.
                encoder.queueInputBuffer(inIndex, 0, ySize * 3 / 2, encodePtsUs, 0)
              } else {
                val buf = encoder.getInputBuffer(inIndex)!!
                buf.clear()
                buf.put(yData)
                buf.put(uData)
                buf.put(vData)
                encoder.queueInputBuffer(inIndex, 0, ySize * 3 / 2, encodePtsUs, 0)
              }
              // Timestamps grow by a fixed step, so frame n is stamped n*frameDurationUs, e.g. 0,
              // 33,333, 66,666 µs at 30 fps.
              encodePtsUs += frameDurationUs
              framesSubmitted += 1
            } else {
              // Once every frame has been submitted, an empty buffer flagged end-of-stream tells
              // the encoder to flush.
              encoder.queueInputBuffer(
                inIndex, 0, 0,
                encodePtsUs,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM,
              )
              inputDone = true
            }
          }
        }

        val outIndex = encoder.dequeueOutputBuffer(bufferInfo, 10_000)
        if (outIndex >= 0) {
          // Empty output buffers are not written, but their flags are still checked, since the
          // end-of-stream marker can arrive on an empty buffer.
          if (bufferInfo.size > 0) {
            val out = encoder.getOutputBuffer(outIndex)!!
            out.position(bufferInfo.offset)
            out.limit(bufferInfo.offset + bufferInfo.size)
            // The track is added, and the muxer started, only when the first non-empty output
            // arrives. muxerStarted then tells closeMuxer whether stop may be called.
            if (!muxerStarted) {
              trackIndex = muxer.addTrack(encoder.outputFormat)
              muxer.start()
              muxerStarted = true
            }
            muxer.writeSampleData(trackIndex, out, bufferInfo)
          }
          if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            encoderDone = true
          }
          encoder.releaseOutputBuffer(outIndex, false)
        }
      }
    } finally {
      // The muxer is finalized before the encoder is released, and the bitmap is recycled on every
      // path out of the loop.
      closeMuxer(muxer, muxerStarted)
      releaseCodec(encoder)
      bitmap.recycle()
    }
  }

  /**
   * Re-encodes a local video to the output size with the transform and text overlays. The file is
   * written to a new path under the cache directory, and that path is the one the done callback
   * reports. A React Native Callback may be invoked only once, so per-frame progress goes out as
   * device events and progressCallback receives one final value.
   */
  @ReactMethod
  fun reencodeVideoToStory(
    sourcePath: String,
    outputPath: String,
    outWidth: Int,
    outHeight: Int,
    density: Double,
    fallbackFrameRate: Int,
    transformJson: String,
    textsJson: String,
    progressCallback: Callback,
    doneCallback: Callback,
  ) {
    // compareAndSet lets the final reporting below run at most once for this call.
    val completed = AtomicBoolean(false)
    Thread {
      val path = createStoryVideoOutputPath()
      var durationUs = 0L
      var failure: Throwable? = null
      try {
        val transform = JSONObject(transformJson)
        val texts = parseTexts(textsJson)
        // The value returned is the source duration in microseconds as reencodeVideo computed it,
        // at least 1,000,000.
        durationUs = reencodeVideo(
          sourcePath, path, outWidth, outHeight, density, fallbackFrameRate,
          transform, texts,
        ) { progress ->
          emitProgress(progress)
        }
      } catch (e: Throwable) {
        failure = e
        // A partial output file is deleted on failure. runCatching keeps a delete error from
        // replacing the original failure.
        runCatching { File(path).delete() }
      }
      // The final event, progress value and done callback each run in their own runCatching, so
      // one throwing does not skip the others.
      if (completed.compareAndSet(false, true)) {
        runCatching { emitProgress(if (failure == null) 1.0 else 0.0) }
        runCatching { progressCallback.invoke(if (failure == null) 1.0 else 0.0) }
        runCatching {
          if (failure == null) {
            // On success the arguments are (null, path, duration in µs); on failure they are
            // (message, null, 0.0).
            doneCallback.invoke(null, path, durationUs.toDouble())
          } else {
            doneCallback.invoke(failure.message ?: "reencode failed", null, 0.0)
          }
        }
      }
    }.start()
  }

  /**
   * Promise form of the still-frame encode. It resolves with outputPath or rejects with code
   * STORY_FRAME_ENCODE_FAILED.
   */
  @ReactMethod
  fun encodeFrameToVideoAsync(
    imagePath: String,
    outputPath: String,
    width: Int,
    height: Int,
    durationSeconds: Double,
    frameRate: Int,
    promise: Promise,
  ) {
    Thread {
      try {
        encodeStaticFrame(imagePath, outputPath, width, height, durationSeconds, frameRate)
        promise.resolve(outputPath)
      } catch (e: Throwable) {
        promise.reject("STORY_FRAME_ENCODE_FAILED", e.message, e)
      }
    }.start()
  }

  /**
   * Promise form of the re-encode. Progress still arrives as device events, and the promise
   * resolves with a map holding path and durationUs.
   */
  @ReactMethod
  fun reencodeVideoToStoryAsync(
    sourcePath: String,
    outputPath: String,
    outWidth: Int,
    outHeight: Int,
    density: Double,
    fallbackFrameRate: Int,
    transformJson: String,
    textsJson: String,
    promise: Promise,
  ) {
    val completed = AtomicBoolean(false)
    Thread {
      val path = createStoryVideoOutputPath()
      var durationUs = 0L
      var failure: Throwable? = null
      // JSON parsing runs inside the try here, so malformed transform or text JSON rejects the
      // promise instead of escaping the thread.
      try {
        durationUs = reencodeVideo(
          sourcePath,
          path,
          outWidth,
          outHeight,
          density,
          fallbackFrameRate,
          JSONObject(transformJson),
          parseTexts(textsJson),
        ) { progress ->
          emitProgress(progress)
        }
      } catch (e: Throwable) {
        failure = e
        runCatching { File(path).delete() }
      }
      if (!completed.compareAndSet(false, true)) return@Thread
      // A single runCatching covers the final event and the settlement, so an exception from
      // resolve or reject ends the thread quietly.
      runCatching {
        emitProgress(if (failure == null) 1.0 else 0.0)
        if (failure == null) {
          promise.resolve(
            Arguments.createMap().apply {
              putString("path", path)
              putDouble("durationUs", durationUs.toDouble())
            },
          )
        } else {
          promise.reject("STORY_REENCODE_FAILED", failure.message ?: "reencode failed", failure)
        }
      }
    }.start()
  }

  // --- сбор оверлеев текста ---

  private fun parseTexts(json: String): List<TextOverlay> {
    // Keys that are missing fall back to empty text, no background, the centre (50, 50), scale 1
    // and rotation 0. Input that is not an array, or an element that is not an object, throws
    // JSONException, which the caller reports as a failure.
    val arr = JSONArray(json)
    val out = ArrayList<TextOverlay>(arr.length())
    for (i in 0 until arr.length()) {
      val o = arr.getJSONObject(i)
      out.add(
        TextOverlay(
          o.optString("text", ""),
          o.optBoolean("hasBg", false),
          o.optDouble("x", 50.0),
          o.optDouble("y", 50.0),
          o.optDouble("scale", 1.0),
          o.optDouble("rotation", 0.0),
        ),
      )
    }
    return out
  }

  // --- перекодирование видео (трансформ + текст) ---

  private fun reencodeVideo(
    sourcePath: String,
    outputPath: String,
    outWidth: Int,
    outHeight: Int,
    density: Double,
    fallbackFrameRate: Int,
    transform: JSONObject,
    texts: List<TextOverlay>,
    progressReporter: (Double) -> Unit,
  ): Long {
    // reencodeVideo pulls samples from the video extractor into the decoder and composes each
    // decoded frame into the encoder. It drains the encoder into the muxer and finally appends the
    // audio samples. It returns the source duration used for progress. Sizes are made even and at
    // least 2, so 1 becomes 0 and then 2.
    val encWidth = even(outWidth).coerceAtLeast(2)
    val encHeight = even(outHeight).coerceAtLeast(2)

    // A source that cannot be opened, including one rejected by localSourceUri, releases the
    // extractor and is rethrown with the path.
    val extractor = MediaExtractor()
    try {
      setExtractorSource(extractor, sourcePath)
    } catch (e: Exception) {
      extractor.release()
      throw IllegalStateException("cannot open video: $sourcePath", e)
    }
    val videoTrack = findVideoTrack(extractor) ?: run {
      extractor.release()
      throw IllegalStateException("no video track found in $sourcePath")
    }
    val srcFormat = extractor.getTrackFormat(videoTrack)
    // Missing width or height keys read as 0, which makes the check below fail.
    val srcWidth = if (srcFormat.containsKey(MediaFormat.KEY_WIDTH)) srcFormat.getInteger(MediaFormat.KEY_WIDTH) else 0
    val srcHeight = if (srcFormat.containsKey(MediaFormat.KEY_HEIGHT)) srcFormat.getInteger(MediaFormat.KEY_HEIGHT) else 0
    if (srcWidth <= 0 || srcHeight <= 0) {
      extractor.release()
      throw IllegalStateException("cannot read video dimensions")
    }
    // The container rotation in degrees. composeAndQueueFrame uses it to swap the display box and
    // rotate the canvas.
    val rotation = if (srcFormat.containsKey(MediaFormat.KEY_ROTATION)) {
      srcFormat.getInteger(MediaFormat.KEY_ROTATION)
    } else {
      0
    }
    // The frame rate is clamped to 15..60. For example 24 stays 24, 120 becomes 60 (16,666 µs per
    // frame) and 10 becomes 15. Without the key, fallbackFrameRate goes through the same clamp.
    val srcFps = if (srcFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) srcFormat.getInteger(MediaFormat.KEY_FRAME_RATE) else fallbackFrameRate
    val encFps = srcFps.coerceIn(15, 60)
    val frameDurationUs = 1_000_000L / encFps

    extractor.selectTrack(videoTrack)
    var durationUs = if (srcFormat.containsKey(MediaFormat.KEY_DURATION)) {
      srcFormat.getLong(MediaFormat.KEY_DURATION)
    } else {
      // When the container has no duration, the whole track is scanned for the last sample time,
      // then the extractor seeks back to the start. The video track is already selected, since an
      // extractor with no selected track has no sample time.
      var last = 0L
      while (true) {
        val t = extractor.sampleTime
        if (t < 0) break
        last = t
        extractor.advance()
      }
      extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
      last
    }
    // Durations under one second count as one second, so a 0.4 s clip reports progress and cuts
    // audio against 1,000,000 µs.
    durationUs = durationUs.coerceAtLeast(1_000_000L)

    val srcSizeBytes = try { sourceLength(sourcePath) } catch (_: Exception) { 0L }
    val srcDurationSec = durationUs / 1_000_000.0
    // A rough whole-file bitrate, audio and container overhead included. For example 12,000,000
    // bytes over 10 s gives 9,600,000 bps.
    val srcBitrate = if (srcSizeBytes > 0 && srcDurationSec > 0) {
      (srcSizeBytes * 8.0 / srcDurationSec).toInt()
    } else {
      0
    }
    val targetPixels = encWidth * encHeight
    // About 4 bits per output pixel, clamped. 1080x1920 gives 8,294,400 bps.
    val targetVideoBitrate = (targetPixels * 4).coerceIn(2_000_000, 24_000_000)
    // The encoder never targets more than the source rate. In the example above, min(8,294,400,
    // 9,600,000) keeps 8,294,400, and any result is raised to at least 500,000.
    val encVideoBitrate = if (srcBitrate > 0) {
      min(targetVideoBitrate, srcBitrate).coerceAtLeast(500_000)
    } else {
      targetVideoBitrate
    }

    val videoMime = srcFormat.getString(MediaFormat.KEY_MIME)
      ?: throw IllegalStateException("unknown video mime")
    val decoder = MediaCodec.createDecoderByType(videoMime)
    // No output surface is given, so decoded frames come back as buffers and are read through
    // getOutputImage.
    decoder.configure(srcFormat, null, null, 0)
    decoder.start()

    val encoder = try {
      MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
    } catch (e: Throwable) {
      // With no encoder to be had, e.g. while other apps hold the codecs, the started decoder and
      // the extractor are released.
      releaseCodec(decoder)
      extractor.release()
      throw e
    }
    try {
      val outFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, encWidth, encHeight)
      outFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
      outFormat.setInteger(MediaFormat.KEY_BIT_RATE, encVideoBitrate)
      outFormat.setInteger(MediaFormat.KEY_FRAME_RATE, encFps)
      outFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
      setVbrIfSupported(encoder, outFormat)
      encoder.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
      encoder.start()
    } catch (e: Throwable) {
      // An output size the encoder refuses releases the codecs and the extractor already started.
      releaseCodec(encoder)
      releaseCodec(decoder)
      extractor.release()
      throw e
    }

    // A second extractor reads audio, so its position is independent of the video extractor. Any
    // failure here simply leaves the output without audio.
    val audioExtractor = MediaExtractor()
    var audioTrack = -1
    var audioSrcFormat: MediaFormat? = null
    try {
      setExtractorSource(audioExtractor, sourcePath)
      for (i in 0 until audioExtractor.trackCount) {
        val fmt = audioExtractor.getTrackFormat(i)
        val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
        if (mime.startsWith("audio/")) {
          audioSrcFormat = fmt
          audioTrack = i
          break
        }
      }
      if (audioTrack >= 0) audioExtractor.selectTrack(audioTrack)
    } catch (_: Exception) {
      audioTrack = -1
      audioSrcFormat = null
    }

    val outFile = File(outputPath)
    if (outFile.exists()) outFile.delete()
    val muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    var videoMuxTrack = -1
    var audioMuxTrack = -1
    var muxerStarted = false

    // These buffers are allocated once and reused for every frame. Their sizes come from the
    // source and output dimensions.
    val argbSrc = IntArray(srcWidth * srcHeight)
    val bmpSrc = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888)
    val bmpOut = Bitmap.createBitmap(encWidth, encHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmpOut)
    val yData = ByteArray(targetPixels)
    val uData = ByteArray(targetPixels / 4)
    val vData = ByteArray(targetPixels / 4)
    val argbOut = IntArray(targetPixels)

    val encInfo = MediaCodec.BufferInfo()
    val decInfo = MediaCodec.BufferInfo()
    var decoderInputDone = false
    var decoderOutputDone = false
    var encoderEncodeDone = false
    var encoderDone = false
    var encodePtsUs = 0L
    var framesEncoded = 0L
    var lastReported = -1
    var failure: Throwable? = null
    // Each drain takes the encoder's ready output into the muxer and keeps the track indexes.
    val drainOutput = {
      drainEncoder(
        encoder, encInfo, muxer, videoMuxTrack, audioMuxTrack, audioSrcFormat,
      ) { vm, am, started ->
        videoMuxTrack = vm
        audioMuxTrack = am
        muxerStarted = started
      }
    }

    try {
      while (!encoderDone) {
        if (!decoderInputDone) {
          val inIndex = decoder.dequeueInputBuffer(10_000)
          if (inIndex >= 0) {
            val buf = decoder.getInputBuffer(inIndex)!!
            // readSampleData returns a negative size at the end of the track, and the decoder then
            // gets an empty end-of-stream buffer.
            val size = extractor.readSampleData(buf, 0)
            if (size < 0) {
              decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              decoderInputDone = true
            } else {
              // The decoder receives the source timestamps, but the encoder is fed from the
              // counter encodePtsUs.
              decoder.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
              extractor.advance()
            }
          }
        }

        // The inner loop takes every decoder output that is ready. A negative code, such as a
        // timeout or a format change, ends it for this pass.
        var decOut = decoder.dequeueOutputBuffer(decInfo, 10_000)
        while (decOut >= 0) {
          if (decInfo.size > 0) {
            val image = decoder.getOutputImage(decOut)
            if (image != null) {
              composeAndQueueFrame(
                image, srcWidth, srcHeight, rotation, encWidth, encHeight, density,
                transform, texts, argbSrc, bmpSrc, canvas, bmpOut,
                yData, uData, vData, argbOut,
                encoder, encodePtsUs, frameDurationUs,
                drainOutput,
              )
              image.close()
              // The output timing follows the frame count, so frame 90 at 30 fps is stamped
              // 2,999,970 µs whatever its source time was.
              encodePtsUs += frameDurationUs
              framesEncoded += 1
              drainOutput()
              // For example 150 frames of 33,333 µs give 4,999,950 µs of a 10,000,000 µs clip,
              // which is 49 and is reported as 0.49. Values are capped at 99, so 1.0 comes only
              // from the final report.
              val pct = ((framesEncoded * frameDurationUs) * 100.0 / durationUs).toInt()
              if (pct > lastReported) {
                lastReported = pct
                progressReporter(pct.coerceIn(0, 99) / 100.0)
              }
            }
          }
          // The buffer is released without rendering, since the frame was already copied out
          // through its Image.
          decoder.releaseOutputBuffer(decOut, false)
          if ((decInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            decoderOutputDone = true
            break
          }
          decOut = decoder.dequeueOutputBuffer(decInfo, 10_000)
        }

        // Encoder end-of-stream is sent only after the decoder has handed out its own EOS, since it
        // may still hold frames after its end of input. The loop ends once the encoder has emitted
        // its EOS.
        if (decoderOutputDone && !encoderEncodeDone) {
          val inIndex = encoder.dequeueInputBuffer(10_000)
          if (inIndex >= 0) {
            encoder.queueInputBuffer(
              inIndex, 0, 0,
              encodePtsUs,
              MediaCodec.BUFFER_FLAG_END_OF_STREAM,
            )
            encoderEncodeDone = true
          }
        }
        // drainOutput returns true only after the encoder has emitted its end-of-stream buffer.
        val done = drainOutput()
        if (encoderEncodeDone && done) encoderDone = true
      }
    } catch (e: Throwable) {
      failure = e
    } finally {
      // Audio is written only after the video loop, and only if the muxer started with an audio
      // track. Samples beyond durationUs are dropped.
      if (audioTrack >= 0 && muxerStarted && audioMuxTrack >= 0) {
        try {
          copyAudio(audioExtractor, muxer, audioMuxTrack, durationUs)
        } catch (_: Exception) {
          // видео без аудио лучше, чем падение
        }
      }
      // Cleanup runs whether the loop finished or failed. The muxer is closed first, then the
      // codecs, extractors and bitmaps are released.
      closeMuxer(muxer, muxerStarted)
      releaseCodec(decoder)
      releaseCodec(encoder)
      extractor.release()
      audioExtractor.release()
      bmpSrc.recycle()
      bmpOut.recycle()
    }
    // The failure caught in the loop is rethrown only after every resource has been released.
    if (failure != null) throw failure
    return durationUs
  }

  private fun emitProgress(progress: Double) {
    // Sends the value to JavaScript under PROGRESS_EVENT, and any exception from the emitter is
    // swallowed.
    runCatching {
      appContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(PROGRESS_EVENT, progress)
    }
  }

  private fun createStoryVideoOutputPath(): String {
    // Outputs go to a subfolder of the app cache, one random UUID file name per export, so
    // parallel exports do not collide.
    val dir = File(appContext.cacheDir, "story_video_exports")
    if (!dir.exists() && !dir.mkdirs()) error("cannot create story video cache")
    return File(dir, "story_${UUID.randomUUID()}.mp4").absolutePath
  }

  private fun localSourceUri(source: String): Uri {
    // Surrounding whitespace is trimmed, and an empty source throws IllegalArgumentException from
    // require.
    val clean = source.trim().also { require(it.isNotEmpty()) { "video source is empty" } }
    // An absolute path such as /sdcard/a.mp4 becomes a file URI, and anything else is parsed as a
    // URI. Only the file and content schemes pass, so an http URI is rejected.
    val uri = if (clean.startsWith("/")) Uri.fromFile(File(clean)) else Uri.parse(clean)
    require(uri.scheme == "file" || uri.scheme == "content") { "unsupported local video source" }
    return uri
  }

  private fun setExtractorSource(extractor: MediaExtractor, source: String) {
    val uri = localSourceUri(source)
    // Content URIs are opened through the app context and content resolver, and file URIs through
    // their plain path.
    if (uri.scheme == "content") {
      extractor.setDataSource(appContext, uri, null)
    } else {
      extractor.setDataSource(requireNotNull(uri.path))
    }
  }

  private fun sourceLength(source: String): Long {
    val uri = localSourceUri(source)
    // For files this is File.length, which is 0 for a missing file.
    if (uri.scheme == "file") return File(uri.path ?: return 0L).length()
    return try {
      // An unknown length of -1 from the asset descriptor is raised to 0, and the descriptor is
      // closed by use.
      appContext.contentResolver.openAssetFileDescriptor(uri, "r")
        ?.use { it.length.coerceAtLeast(0L) } ?: 0L
    } catch (_: Exception) {
      0L
    }
  }

  /** Кадр декодера → композит (поворот/трансформ + текст) → YUV → во вход энкодера. */
  private fun composeAndQueueFrame(
    image: Image,
    srcW: Int,
    srcH: Int,
    rotation: Int,
    outW: Int,
    outH: Int,
    density: Double,
    transform: JSONObject,
    texts: List<TextOverlay>,
    argbSrc: IntArray,
    bmpSrc: Bitmap,
    canvas: Canvas,
    bmpOut: Bitmap,
    yData: ByteArray,
    uData: ByteArray,
    vData: ByteArray,
    argbOut: IntArray,
    encoder: MediaCodec,
    ptsUs: Long,
    frameIntervalUs: Long,
    drainOutput: () -> Boolean,
  ) {
    // The decoded YUV frame is converted to ARGB and copied into the reusable source bitmap before
    // drawing.
    imageToArgb(image, srcW, srcH, argbSrc)
    bmpSrc.setPixels(argbSrc, 0, srcW, 0, 0, srcW, srcH)

    // Black fills any part of the output that the transformed frame does not cover.
    canvas.drawColor(Color.BLACK)
    // For 90 or 270 degrees the box is laid out in the source's own orientation. With a 1080x1920
    // output, dispW is 1920 and dispH is 1080, and the canvas rotation then turns it upright to
    // cover the output.
    val rotated90 = rotation == 90 || rotation == 270
    val dispW = if (rotated90) outH else outW
    val dispH = if (rotated90) outW else outH
    val srcRect = coverRect(srcW, srcH, dispW, dispH)
    // Offsets are multiplied by density to become pixels, and the transform rotation is converted
    // from radians to degrees.
    val offX = transform.optDouble("x", 0.0) * density
    val offY = transform.optDouble("y", 0.0) * density
    val scale = transform.optDouble("scale", 1.0)
    val rotDeg = Math.toDegrees(transform.optDouble("rotation", 0.0))
    // The transforms apply in this order: move to the output centre plus the offset, rotate by the
    // container angle, rotate by the user angle, then scale. The bitmap is drawn centred on the
    // origin so every step pivots on its centre.
    canvas.save()
    canvas.translate(outW / 2f + offX.toFloat(), outH / 2f + offY.toFloat())
    if (rotation != 0) canvas.rotate(rotation.toFloat())
    canvas.rotate(rotDeg.toFloat())
    canvas.scale(scale.toFloat(), scale.toFloat())
    canvas.drawBitmap(
      bmpSrc,
      srcRect,
      Rect(-dispW / 2, -dispH / 2, dispW / 2, dispH / 2),
      null,
    )
    canvas.restore()

    drawTexts(canvas, texts, outW, outH, density)

    bitmapToYuv420(bmpOut, yData, uData, vData, outW, outH)
    var inIndex = encoder.dequeueInputBuffer(10_000)
    // The method blocks until an input buffer is free, draining the encoder's output meanwhile,
    // since an encoder may keep all its input buffers until its pending output is taken.
    while (inIndex < 0) {
      drainOutput()
      Thread.sleep(2)
      inIndex = encoder.dequeueInputBuffer(10_000)
    }
    val input = encoder.getInputImage(inIndex)
    if (input != null) {
      copyPlanesToImage(input, yData, uData, vData, outW, outH)
      input.close()
    } else {
      val buf = encoder.getInputBuffer(inIndex)!!
      buf.clear()
      buf.put(yData)
      buf.put(uData)
      buf.put(vData)
    }
    encoder.queueInputBuffer(inIndex, 0, outW * outH * 3 / 2, ptsUs, 0)
  }

  /** Рисует тексты поверх canvas (фон/скейл/поворот). */
  private fun drawTexts(
    canvas: Canvas,
    texts: List<TextOverlay>,
    outW: Int,
    outH: Int,
    density: Double,
  ) {
    // With no texts, no paints are created.
    if (texts.isEmpty()) return
    val d = density.toFloat()
    // Text is 16 dp, bold and white by default. Padding and corner radius also scale with density.
    val fontSize = 16f * d
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE
      textSize = fontSize
      typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    // Translucent black (alpha 165 of 255) backs boxes whose hasBg is false.
    val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(165, 0, 0, 0) }
    val whitePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    val paddingX = fontSize
    val paddingY = 8f * d
    val radius = 12f * d
    val lineHeight = fontSize * 1.2f
    for (t in texts) {
      val trimmed = t.text.trim()
      if (trimmed.isEmpty()) continue
      val lines = trimmed.split("\n")
      val maxLineWidth = lines.maxOfOrNull { textPaint.measureText(it) } ?: 0f
      val boxW = maxLineWidth + paddingX * 2
      val boxH = lines.size * lineHeight + paddingY * 2
      // Percent positions: x = 50 on a 1080-wide output is 540.
      val anchorX = outW * (t.x / 100.0)
      val anchorY = outH * (t.y / 100.0)
      canvas.save()
      // The box's top-left sits at the anchor minus (50 dp, 20 dp). The translate goes to the box
      // centre so that rotation and scale pivot there. In the example above, X is 540-150+148 =
      // 538.
      canvas.translate(anchorX.toFloat() - 50f * d + boxW / 2, anchorY.toFloat() - 20f * d + boxH / 2)
      canvas.rotate(Math.toDegrees(t.rotation).toFloat())
      canvas.scale(t.scale.toFloat(), t.scale.toFloat())
      val rect = RectF(-boxW / 2, -boxH / 2, boxW / 2, boxH / 2)
      // hasBg draws a white box with black text, otherwise a dark box with white text. The text
      // colour is set on every iteration because the paint is shared.
      if (t.hasBg) {
        whitePaint.style = Paint.Style.FILL
        canvas.drawRoundRect(rect, radius, radius, whitePaint)
        textPaint.color = Color.BLACK
      } else {
        canvas.drawRoundRect(rect, radius, radius, bgPaint)
        textPaint.color = Color.WHITE
      }
      var y = -boxH / 2 + paddingY
      for (line in lines) {
        // Ascent is negative, so subtracting it puts the top of each line at y.
        val baseline = y - textPaint.fontMetrics.ascent
        canvas.drawText(line, -boxW / 2 + paddingX, baseline, textPaint)
        y += lineHeight
      }
      canvas.restore()
    }
  }

  private fun drainEncoder(
    encoder: MediaCodec,
    encInfo: MediaCodec.BufferInfo,
    muxer: MediaMuxer,
    videoTrackIn: Int,
    audioTrackIn: Int,
    audioSrcFormat: MediaFormat?,
    update: (Int, Int, Boolean) -> Unit,
  ): Boolean {
    var videoTrack = videoTrackIn
    var audioTrack = audioTrackIn
    // Started is inferred from whether a video track index already exists.
    var started = videoTrack >= 0
    var done = false
    while (true) {
      val index = encoder.dequeueOutputBuffer(encInfo, 0)
      if (index == MediaCodec.INFO_TRY_AGAIN_LATER) break
      if (index >= 0) {
        if (encInfo.size > 0) {
          val buf = encoder.getOutputBuffer(index)!!
          buf.position(encInfo.offset)
          buf.limit(encInfo.offset + encInfo.size)
          if (!started) {
            videoTrack = muxer.addTrack(encoder.outputFormat)
            if (audioSrcFormat != null) {
              try {
                audioTrack = muxer.addTrack(audioSrcFormat)
              } catch (_: Exception) {
                audioTrack = -1
              }
            }
            muxer.start()
            started = true
          }
          muxer.writeSampleData(videoTrack, buf, encInfo)
        }
        if ((encInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) done = true
        encoder.releaseOutputBuffer(index, false)
      }
    }
    update(videoTrack, audioTrack, started)
    return done
  }

  private fun copyAudio(
    audioExtractor: MediaExtractor,
    muxer: MediaMuxer,
    audioTrack: Int,
    durationUs: Long,
  ) {
    // Samples are copied as they are, without decoding, through one reused 256 KiB buffer and the
    // source timestamps.
    val buffer = ByteBuffer.allocate(256 * 1024)
    val info = MediaCodec.BufferInfo()
    while (true) {
      buffer.clear()
      val size = audioExtractor.readSampleData(buffer, 0)
      if (size < 0) break
      val time = audioExtractor.sampleTime
      // Reading stops at the end of the track or at the first sample later than the video
      // duration.
      if (time > durationUs) break
      info.offset = 0
      info.size = size
      info.presentationTimeUs = time
      info.flags = 0
      muxer.writeSampleData(audioTrack, buffer, info)
      audioExtractor.advance()
    }
  }

  private fun findVideoTrack(extractor: MediaExtractor): Int? {
    // Returns the index of the first track whose MIME type starts with video/, or null if there is
    // none.
    for (i in 0 until extractor.trackCount) {
      val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
      if (mime.startsWith("video/")) return i
    }
    return null
  }

  private fun setVbrIfSupported(codec: MediaCodec, format: MediaFormat) {
    try {
      // Puts the VBR bitrate mode into the format before configure.
      format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
    } catch (_: Exception) {}
  }

  /**
   * Odd values lose one, for example 7 becomes 6. Kotlin's remainder keeps the sign, so -3 becomes
   * -4.
   */
  private fun even(v: Int): Int = if (v % 2 == 0) v else v - 1

  /** YUV420 (с rowStride/pixelStride) → ARGB_8888. */
  private fun imageToArgb(image: Image, width: Int, height: Int, output: IntArray) {
    // Plane 0 is Y, and planes 1 and 2 are U and V at half resolution. Each is read through its
    // own row and pixel stride, so both planar and interleaved layouts work.
    val planes = image.planes
    val yPlane = planes[0]
    val uPlane = planes[1]
    val vPlane = planes[2]
    val yRow = yPlane.rowStride
    val uRow = uPlane.rowStride
    val vRow = vPlane.rowStride
    val yPix = yPlane.pixelStride
    val uPix = uPlane.pixelStride
    val vPix = vPlane.pixelStride
    val yBuf = yPlane.buffer
    val uBuf = uPlane.buffer
    val vBuf = vPlane.buffer
    val halfW = width / 2
    val halfH = height / 2
    var out = 0
    for (row in 0 until height) {
      val yRowOff = row * yRow
      val uvRow = row / 2
      // Chroma rows and columns are clamped to the last half-size index, so odd dimensions do not
      // read past the chroma plane.
      val uRowOff = uvRow.coerceAtMost(halfH - 1) * uRow
      val vRowOff = uvRow.coerceAtMost(halfH - 1) * vRow
      for (col in 0 until width) {
        val uvCol = (col / 2).coerceAtMost(halfW - 1)
        val yi = yRowOff + col * yPix
        val ui = uRowOff + uvCol * uPix
        val vi = vRowOff + uvCol * vPix
        val y = readPlaneByte(yBuf, yi)
        val u = readPlaneByte(uBuf, ui)
        val v = readPlaneByte(vBuf, vi)
        // Limited-range integer conversion scaled by 256. For example Y=16 with U=V=128 gives
        // (0+128)>>8 = 0, which is black. Y=235 gives (219*298+128)>>8 = 255, which is white.
        val yy = (y - 16).coerceAtLeast(0) * 298
        val uu = u - 128
        val vv = v - 128
        val r = (yy + 128 + vv * 409) shr 8
        val g = (yy + 128 - uu * 100 - vv * 208) shr 8
        val b = (yy + 128 + uu * 516) shr 8
        output[out++] = 0xFF000000.toInt() or
          (r.coerceIn(0, 255) shl 16) or
          (g.coerceIn(0, 255) shl 8) or
          b.coerceIn(0, 255)
      }
    }
  }

  private fun readPlaneByte(buffer: ByteBuffer, requestedIndex: Int): Int {
    // An empty buffer reads as 0. Otherwise the index is clamped to [position, limit-1], so an
    // index one past the end reads the last byte.
    if (!buffer.hasRemaining()) return 0
    val safeIndex = requestedIndex.coerceIn(buffer.position(), buffer.limit() - 1)
    return buffer.get(safeIndex).toInt() and 0xFF
  }

  /** ARGB_8888 → планарные массивы I420. */
  private fun bitmapToYuv420(
    bitmap: Bitmap,
    yData: ByteArray,
    uData: ByteArray,
    vData: ByteArray,
    width: Int,
    height: Int,
  ) {
    // A new ARGB array is allocated on every call, once per frame on the video path.
    val argb = IntArray(width * height)
    bitmap.getPixels(argb, 0, width, 0, 0, width, height)
    var yi = 0
    var ui = 0
    var vi = 0
    var idx = 0
    for (y in 0 until height) {
      for (x in 0 until width) {
        val argbV = argb[idx++]
        val r = (argbV shr 16) and 0xFF
        val g = (argbV shr 8) and 0xFF
        val b = argbV and 0xFF
        // Limited-range luma: white (255,255,255) gives (220*255+128)>>8 + 16 = 235, and black
        // gives 16.
        val yv = ((66 * r + 129 * g + 25 * b + 128) shr 8) + 16
        yData[yi++] = yv.coerceIn(0, 255).toByte()
        // Each 2x2 block takes its chroma from its top-left pixel without averaging, filling
        // (w/2)*(h/2) U and V entries.
        if (y % 2 == 0 && x % 2 == 0) {
          val u = ((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128
          val v = ((112 * r - 94 * g - 18 * b + 128) shr 8) + 128
          uData[ui++] = u.coerceIn(0, 255).toByte()
          vData[vi++] = v.coerceIn(0, 255).toByte()
        }
      }
    }
  }

  /** Заливает YUV420-планы в Image из encoder.getInputImage(…), учитывая rowStride. */
  private fun copyPlanesToImage(
    image: Image,
    yData: ByteArray,
    uData: ByteArray,
    vData: ByteArray,
    width: Int,
    height: Int,
  ) {
    val planes = image.planes
    // Y is copied at full size, and U and V at half width and half height into planes 1 and 2.
    copyPlane(yData, planes[0], width, height)
    val uvWidth = width / 2
    val uvHeight = height / 2
    copyPlane(uData, planes[1], uvWidth, uvHeight)
    copyPlane(vData, planes[2], uvWidth, uvHeight)
  }

  private fun copyPlane(src: ByteArray, plane: Image.Plane, width: Int, height: Int) {
    val buf = plane.buffer
    val rowStride = plane.rowStride
    val pixelStride = plane.pixelStride
    buf.clear()
    // A tightly packed plane takes one bulk put. Otherwise each byte is placed at row*rowStride +
    // col*pixelStride, so with pixelStride 2 the values land on every second byte.
    if (pixelStride == 1 && rowStride == width) {
      buf.put(src, 0, width * height)
    } else {
      var offset = 0
      for (row in 0 until height) {
        var p = row * rowStride
        for (col in 0 until width) {
          buf.put(p, src[offset++])
          p += pixelStride
        }
      }
    }
    // The position is reset to 0 because absolute puts do not move it and the bulk put does.
    buf.position(0)
  }

  /** Прямоугольник исходника для cover: заполняет dst, срезая лишние края поровну. */
  private fun coverRect(srcW: Int, srcH: Int, dstW: Int, dstH: Int): Rect {
    // For a 1920x1080 source into a 1080x1920 box, scale is max(0.5625, 1.778) = 1.778. The
    // visible area is 607x1080 starting at x 656, giving Rect(656, 0, 1263, 1080).
    val scale = max(dstW.toFloat() / srcW, dstH.toFloat() / srcH)
    val visibleW = (dstW / scale).toInt().coerceAtMost(srcW)
    val visibleH = (dstH / scale).toInt().coerceAtMost(srcH)
    val sx = (srcW - visibleW) / 2
    val sy = (srcH - visibleH) / 2
    return Rect(sx, sy, sx + visibleW, sy + visibleH)
  }

  private fun closeMuxer(muxer: MediaMuxer, started: Boolean) {
    // stop is called only after a successful start, and its exception, for example when no sample
    // was written, is ignored. release runs in every case.
    if (started) {
      try {
        muxer.stop()
      } catch (_: Exception) {
      }
    }
    muxer.release()
  }

  private fun releaseCodec(codec: MediaCodec) {
    // stop may throw for a codec that was never configured or started. Its exception is ignored so
    // that release still runs.
    try {
      codec.stop()
    } catch (_: Exception) {
    }
    codec.release()
  }

  companion object {
    /**
     * Name of the device event that carries progress values from 0.0 to 1.0.
     */
    private const val PROGRESS_EVENT = "StoryVideoEncoderProgress"
  }
}
