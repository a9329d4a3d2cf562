/*
 * Exposes a React Native method that trims a 16 kHz mono 16-bit PCM WAV recording, applies one of
 * five named presets and writes the result as a new WAV file under app storage. Each request runs
 * on a background thread. The input is resolved to a readable file, with content URIs first copied
 * into the cache. Its header is walked and validated, the trim range is turned into sample
 * indices, and the output path must lie inside the app's cache or files directories. The trimmed
 * range is read twice: once to measure peak and RMS for gain and gate, then again to filter each
 * sample into a hidden part file, which gets its header last and is renamed onto the target.
 */
package com.dorlavan.app

import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sqrt
import kotlin.math.tanh

class PostAudioProcessorModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * One single-thread executor is shared by all calls, so requests run one after another in
   * submission order.
   */
  private val processingExecutor = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "PostAudioProcessor")
  }

  override fun getName(): String = "PostAudioProcessor"

  @ReactMethod
  fun process(
    inputUri: String,
    outputPath: String?,
    trimStartMs: Double,
    trimEndMs: Double,
    preset: String,
    callback: Callback
  ) {
    // Each exit path of this task reports through the callback once, posted to the UI queue
    // thread.
    val task = Runnable {
      // These hold the files the task must remove: the copied content input is deleted in finally,
      // and the part file is deleted only while it has been neither deleted nor renamed into
      // place.
      var sourceForCleanup: File? = null
      var outputForCleanup: File? = null

      try {
        if (inputUri.isBlank()) {
          throw IllegalArgumentException("AUDIO_INPUT_REQUIRED")
        }
        // Non-finite trims are rejected before any conversion to sample indices.
        if (trimStartMs.isNaN() || trimStartMs.isInfinite() || trimEndMs.isNaN() || trimEndMs.isInfinite()) {
          throw IllegalArgumentException("AUDIO_TRIM_INVALID")
        }

        // Preset matching ignores surrounding spaces and case, so " Studio " becomes "studio", and
        // the result reports the normalized name.
        val normalizedPreset = preset.trim().lowercase(Locale.US)
        if (!SUPPORTED_PRESETS.contains(normalizedPreset)) {
          throw IllegalArgumentException("AUDIO_PRESET_UNSUPPORTED")
        }

        val input = resolveInput(inputUri)
        sourceForCleanup = input.temporaryFile
        val source = input.file
        val wav = readAndValidateWav(source)
        // The data size was checked to be a whole number of two-byte samples, so this division is
        // exact; for example, 32,000 data bytes give 16,000 samples and 1,000 ms.
        val totalSamples = wav.dataSize / BYTES_PER_SAMPLE
        val sourceDurationMs = samplesToMs(totalSamples, wav.sampleRate)

        // The start is clamped first in milliseconds and then in samples; for example, 1234.56 ms
        // at 16 kHz floors to sample 19,752, which the result reports back as 1,234 ms.
        val safeStartMs = trimStartMs.coerceIn(0.0, sourceDurationMs.toDouble())
        val trimStartSample = msToSample(safeStartMs, wav.sampleRate).coerceIn(0L, totalSamples)
        // A trimEndMs of 0 or less means "to the end of the source", to its last sample; the end
        // is clamped in samples, so the samples after the last whole millisecond are kept.
        val trimEndSample =
          if (trimEndMs <= 0.0) totalSamples else msToSample(trimEndMs, wav.sampleRate).coerceIn(0L, totalSamples)
        // A start at or past the end leaves nothing to write and is rejected, and that includes a
        // start clamped to the source length.
        if (trimEndSample <= trimStartSample) {
          throw IllegalArgumentException("AUDIO_TRIM_EMPTY")
        }

        val output = resolveOutput(outputPath)
        // Canonical paths are compared so that another spelling of the same file, such as one with
        // ../ segments or a symlink, still counts as the input.
        if (source.canonicalPath == output.canonicalPath) {
          throw IllegalArgumentException("AUDIO_OUTPUT_EQUALS_INPUT")
        }

        // Render into a hidden file next to the output, then move it into place.
        val temporaryOutput = File(
          output.parentFile,
          ".${output.name}.${UUID.randomUUID()}.part"
        )
        // From here the part file belongs to this task, and the outer catch deletes it unless a
        // later step clears this field.
        outputForCleanup = temporaryOutput
        try {
          processPcm(source, temporaryOutput, wav, trimStartSample, trimEndSample, normalizedPreset)
        } catch (processingError: Throwable) {
          // The part file is removed here and the field is cleared so the outer catch does not
          // delete it again; the error then propagates with its code.
          temporaryOutput.delete()
          outputForCleanup = null
          throw processingError
        }
        // An existing output is deleted first because File.renameTo may not replace an existing
        // file; if that deletion fails, the rendered part file is discarded.
        if (output.exists() && !output.delete()) {
          temporaryOutput.delete()
          outputForCleanup = null
          throw IllegalStateException("AUDIO_OUTPUT_REPLACE_FAILED")
        }
        if (!temporaryOutput.renameTo(output)) {
          temporaryOutput.delete()
          outputForCleanup = null
          throw IllegalStateException("AUDIO_OUTPUT_COMMIT_FAILED")
        }
        // Clearing the field after the rename keeps the outer catch from deleting the committed
        // output if building the result throws.
        outputForCleanup = null

        // Reported timings come from the sample indices, so they reflect the flooring and clamping
        // above rather than the requested milliseconds.
        val outputSampleCount = trimEndSample - trimStartSample
        val result = Arguments.createMap().apply {
          putString("uri", Uri.fromFile(output).toString())
          putDouble("durationMs", samplesToMs(outputSampleCount, wav.sampleRate).toDouble())
          putDouble("sampleRate", wav.sampleRate.toDouble())
          putInt("channels", wav.channels)
          putInt("bitsPerSample", wav.bitsPerSample)
          putDouble("byteLength", output.length().toDouble())
          putString("preset", normalizedPreset)
          putDouble("trimStartMs", samplesToMs(trimStartSample, wav.sampleRate).toDouble())
          putDouble("trimEndMs", samplesToMs(trimEndSample, wav.sampleRate).toDouble())
        }
        reactApplicationContext.runOnUiQueueThread { callback.invoke(null, result) }
      } catch (error: Throwable) {
        outputForCleanup?.delete()
        // The exception message doubles as the error code sent to JavaScript; a null or blank
        // message falls back to the generic code.
        val code = error.message?.takeIf { it.isNotBlank() } ?: "AUDIO_PROCESSING_FAILED"
        reactApplicationContext.runOnUiQueueThread { callback.invoke(code, null) }
      } finally {
        sourceForCleanup?.delete()
      }
    }

    try {
      processingExecutor.execute(task)
    } catch (rejected: RejectedExecutionException) {
      // This is thrown once invalidate has shut the executor down, and the callback is then
      // invoked directly on the calling thread.
      callback.invoke("AUDIO_PROCESSOR_UNAVAILABLE", null)
    }
  }

  /**
   * Accepts a bare path, a file URI or a content URI; only content URIs produce a temporary copy,
   * which is returned as the second field of InputFile.
   */
  private fun resolveInput(rawUri: String): InputFile {
    val uri = Uri.parse(rawUri)
    return when (uri.scheme?.lowercase(Locale.US)) {
      null, "file" -> {
        // With no scheme the raw string is the path; with file, the path is the URI's path
        // component.
        val path = if (uri.scheme == null) rawUri else uri.path
        if (path.isNullOrBlank()) throw IllegalArgumentException("AUDIO_INPUT_PATH_INVALID")
        val file = File(path).canonicalFile
        if (!file.isFile || !file.canRead()) {
          throw IllegalArgumentException("AUDIO_INPUT_UNREADABLE")
        }
        // Files shorter than a header plus one sample, or larger than 256 MiB, are refused before
        // parsing.
        if (file.length() < MIN_WAV_BYTES || file.length() > MAX_INPUT_BYTES) {
          throw IllegalArgumentException("AUDIO_INPUT_SIZE_INVALID")
        }
        InputFile(file, null)
      }
      "content" -> {
        val cacheRoot = File(reactApplicationContext.cacheDir, "post-audio-input")
        if (!cacheRoot.exists() && !cacheRoot.mkdirs()) {
          throw IllegalStateException("AUDIO_CACHE_UNAVAILABLE")
        }
        val temporaryInput = File(cacheRoot, "input-${UUID.randomUUID()}.wav")
        try {
          reactApplicationContext.contentResolver.openInputStream(uri)?.use { input ->
            BufferedInputStream(input).use { source ->
              FileOutputStream(temporaryInput).use { output ->
                val buffer = ByteArray(IO_BUFFER_BYTES)
                var copied = 0L
                while (true) {
                  val read = source.read(buffer)
                  if (read < 0) break
                  copied += read
                  // The copy fails as soon as the running count passes 256 MiB, before that buffer
                  // is written.
                  if (copied > MAX_INPUT_BYTES) {
                    throw IllegalArgumentException("AUDIO_INPUT_TOO_LARGE")
                  }
                  output.write(buffer, 0, read)
                }
                output.fd.sync()
              }
            }
          } ?: throw IllegalArgumentException("AUDIO_INPUT_UNREADABLE")
          // Only the lower size bound is checked here, because the upper bound was enforced during
          // the copy.
          if (temporaryInput.length() < MIN_WAV_BYTES) {
            throw IllegalArgumentException("AUDIO_INPUT_SIZE_INVALID")
          }
          InputFile(temporaryInput, temporaryInput)
        } catch (error: Throwable) {
          // Any failure, including a null stream, removes the partial copy before rethrowing.
          temporaryInput.delete()
          throw error
        }
      }
      else -> throw IllegalArgumentException("AUDIO_INPUT_SCHEME_UNSUPPORTED")
    }
  }

  /**
   * With no path, this picks a random name in the cache output folder; otherwise it takes the
   * caller's path with the extension forced to .wav, so both clip.mp3 and clip become clip.wav.
   */
  private fun resolveOutput(rawPath: String?): File {
    val root = File(reactApplicationContext.cacheDir, "post-audio-output").canonicalFile
    if (!root.exists() && !root.mkdirs()) {
      throw IllegalStateException("AUDIO_CACHE_UNAVAILABLE")
    }

    val trimmedPath = rawPath?.trim().orEmpty()
    val candidate = if (trimmedPath.isBlank()) {
      File(root, "post-audio-${UUID.randomUUID()}.wav")
    } else {
      val uri = Uri.parse(trimmedPath)
      if (uri.scheme != null && !uri.scheme.equals("file", ignoreCase = true)) {
        throw IllegalArgumentException("AUDIO_OUTPUT_SCHEME_UNSUPPORTED")
      }
      val path = if (uri.scheme == null) trimmedPath else uri.path
      if (path.isNullOrBlank()) throw IllegalArgumentException("AUDIO_OUTPUT_PATH_INVALID")
      val requested = File(path)
      if (requested.extension.equals("wav", ignoreCase = true)) requested
      else File(requested.parentFile, "${requested.nameWithoutExtension}.wav")
    }

    // Canonicalizing before the containment check resolves ../ segments and symlinks, so the check
    // applies to the real location.
    val canonicalCandidate = candidate.canonicalFile
    val roots = buildList {
      add(reactApplicationContext.cacheDir.canonicalFile)
      add(reactApplicationContext.filesDir.canonicalFile)
      reactApplicationContext.externalCacheDir?.let { add(it.canonicalFile) }
    }
    val storageAllowed = roots.any { root ->
      canonicalCandidate.isInside(root)
    }
    if (!storageAllowed) {
      throw IllegalArgumentException("AUDIO_OUTPUT_PATH_NOT_ALLOWED")
    }
    // Missing parent directories inside an allowed root are created on demand.
    val parent = canonicalCandidate.parentFile ?: throw IllegalArgumentException("AUDIO_OUTPUT_PATH_INVALID")
    if (!parent.exists() && !parent.mkdirs()) {
      throw IllegalStateException("AUDIO_OUTPUT_DIRECTORY_UNAVAILABLE")
    }
    return canonicalCandidate
  }

  /**
   * The path must equal the root or continue it after a separator, so /data/cache2 does not count
   * as inside /data/cache.
   */
  private fun File.isInside(root: File): Boolean {
    val rootPath = root.canonicalPath
    val path = canonicalPath
    return path == rootPath || path.startsWith(rootPath + File.separator)
  }

  /**
   * Walks the RIFF chunks up to the declared end, recording the fmt fields and the data chunk
   * position, then requires 16 kHz mono 16-bit PCM with matching block align and byte rate. When a
   * chunk id repeats, the later chunk's values overwrite the earlier ones.
   */
  private fun readAndValidateWav(file: File): WavInfo {
    RandomAccessFile(file, "r").use { wav ->
      if (wav.length() < MIN_WAV_BYTES) throw IllegalArgumentException("AUDIO_WAV_HEADER_INVALID")
      if (readFourCc(wav) != "RIFF") throw IllegalArgumentException("AUDIO_WAV_RIFF_REQUIRED")
      val riffPayload = readUnsignedLeInt(wav)
      if (readFourCc(wav) != "WAVE") throw IllegalArgumentException("AUDIO_WAV_FORMAT_INVALID")
      // A payload of 36 bytes is the minimum for WAVE, a 16-byte fmt chunk and an empty data chunk
      // header. The declared size may leave trailing file bytes unread, but it may not exceed the
      // file.
      if (riffPayload < 36L || riffPayload + 8L > wav.length()) {
        throw IllegalArgumentException("AUDIO_WAV_SIZE_INVALID")
      }

      val riffEnd = riffPayload + 8L
      var audioFormat = -1
      var channels = -1
      var sampleRate = -1
      var byteRate = -1L
      var blockAlign = -1
      var bitsPerSample = -1
      var dataOffset = -1L
      var dataSize = -1L

      // Each iteration needs a full 8-byte chunk header before riffEnd, and unknown chunks are
      // skipped by the seek below.
      while (wav.filePointer + 8L <= riffEnd) {
        val chunkId = readFourCc(wav)
        val chunkSize = readUnsignedLeInt(wav)
        val chunkStart = wav.filePointer
        val chunkEnd = chunkStart + chunkSize
        // A chunk must end within the RIFF payload, so a declared size larger than what remains is
        // rejected.
        if (chunkEnd < chunkStart || chunkEnd > riffEnd) {
          throw IllegalArgumentException("AUDIO_WAV_CHUNK_INVALID")
        }

        when (chunkId) {
          "fmt " -> {
            // Only the first 16 bytes of fmt are read, and any extension bytes are skipped by the
            // seek below.
            if (chunkSize < 16L) throw IllegalArgumentException("AUDIO_WAV_FMT_INVALID")
            audioFormat = readUnsignedLeShort(wav)
            channels = readUnsignedLeShort(wav)
            sampleRate = readUnsignedLeInt(wav).toInt()
            byteRate = readUnsignedLeInt(wav)
            blockAlign = readUnsignedLeShort(wav)
            bitsPerSample = readUnsignedLeShort(wav)
          }
          "data" -> {
            dataOffset = chunkStart
            dataSize = chunkSize
          }
        }

        // Odd-sized chunks carry one pad byte, so a size of 3 starting at offset 100 continues at
        // 104. That pad byte may lie one past riffEnd, and the clamped seek then ends the loop.
        val nextChunk = chunkEnd + (chunkSize and 1L)
        if (nextChunk > riffEnd + 1L) throw IllegalArgumentException("AUDIO_WAV_CHUNK_INVALID")
        wav.seek(nextChunk.coerceAtMost(riffEnd))
      }

      if (audioFormat != PCM_FORMAT) throw IllegalArgumentException("AUDIO_WAV_PCM_REQUIRED")
      if (channels != EXPECTED_CHANNELS) throw IllegalArgumentException("AUDIO_WAV_MONO_REQUIRED")
      if (sampleRate != EXPECTED_SAMPLE_RATE) {
        throw IllegalArgumentException("AUDIO_WAV_SAMPLE_RATE_INVALID")
      }
      if (bitsPerSample != EXPECTED_BITS_PER_SAMPLE) {
        throw IllegalArgumentException("AUDIO_WAV_BIT_DEPTH_INVALID")
      }
      if (blockAlign != EXPECTED_BLOCK_ALIGN) {
        throw IllegalArgumentException("AUDIO_WAV_BLOCK_ALIGN_INVALID")
      }
      if (byteRate != EXPECTED_BYTE_RATE.toLong()) {
        throw IllegalArgumentException("AUDIO_WAV_BYTE_RATE_INVALID")
      }
      // The data must hold at least one sample and a whole number of two-byte samples, and it must
      // lie within the file.
      if (dataOffset < 0L || dataSize < BYTES_PER_SAMPLE.toLong()) {
        throw IllegalArgumentException("AUDIO_WAV_DATA_MISSING")
      }
      if (dataSize % BYTES_PER_SAMPLE != 0L) {
        throw IllegalArgumentException("AUDIO_WAV_DATA_MISALIGNED")
      }
      if (dataOffset + dataSize > file.length()) {
        throw IllegalArgumentException("AUDIO_WAV_DATA_TRUNCATED")
      }
      if (dataSize > MAX_INPUT_BYTES - MIN_WAV_BYTES) {
        throw IllegalArgumentException("AUDIO_INPUT_TOO_LARGE")
      }

      return WavInfo(
        dataOffset = dataOffset,
        dataSize = dataSize,
        sampleRate = sampleRate,
        channels = channels,
        bitsPerSample = bitsPerSample,
        blockAlign = blockAlign
      )
    }
  }

  /**
   * The first pass fixes the processor's gain and gate threshold; the second pass feeds samples in
   * file order, which the stateful filters require.
   */
  private fun processPcm(
    source: File,
    destination: File,
    wav: WavInfo,
    startSample: Long,
    endSample: Long,
    preset: String
  ) {
    val sampleCount = endSample - startSample
    val signalStats = measureSignal(source, wav, startSample, sampleCount)
    val processor = SampleProcessor(preset, signalStats)

    RandomAccessFile(source, "r").use { input ->
      RandomAccessFile(destination, "rw").use { output ->
        output.setLength(0L)
        // Reserves 44 zeroed bytes, which writeWavHeader later overwrites by seeking back to
        // offset 0.
        output.write(ByteArray(WAV_HEADER_BYTES))
        input.seek(wav.dataOffset + startSample * BYTES_PER_SAMPLE)

        val readBuffer = ByteArray(IO_BUFFER_BYTES)
        val writeBuffer = ByteArray(IO_BUFFER_BYTES)
        var remainingBytes = sampleCount * BYTES_PER_SAMPLE
        val outputDataBytes = remainingBytes

        while (remainingBytes > 0L) {
          // An interrupt from invalidate's shutdownNow is checked once per buffer, and its message
          // becomes the cancellation code.
          if (Thread.currentThread().isInterrupted) {
            throw InterruptedException("AUDIO_PROCESSING_CANCELLED")
          }
          // Both remainingBytes and the buffer size are even, so each chunk holds whole samples
          // and position + 1 stays in range.
          val chunkBytes = minOf(readBuffer.size.toLong(), remainingBytes).toInt()
          input.readFully(readBuffer, 0, chunkBytes)
          var position = 0
          while (position < chunkBytes) {
            // Decodes little-endian signed 16-bit: the low byte is masked, the high byte keeps its
            // sign and toShort keeps the low 16 bits, so the bytes FF FF give -1.
            val sample = (
              (readBuffer[position].toInt() and 0xFF) or
                (readBuffer[position + 1].toInt() shl 8)
              ).toShort().toInt()
            val processed = processor.process(sample)
            // softLimit has already bounded processed to the 16-bit range, so its two low bytes
            // carry the whole value.
            writeBuffer[position] = (processed and 0xFF).toByte()
            writeBuffer[position + 1] = ((processed shr 8) and 0xFF).toByte()
            position += BYTES_PER_SAMPLE
          }
          output.write(writeBuffer, 0, chunkBytes)
          remainingBytes -= chunkBytes
        }

        // The header sizes use the planned byte count, which matches what was written because
        // readFully either fills each chunk or throws.
        writeWavHeader(output, outputDataBytes, wav.sampleRate)
        output.fd.sync()
      }
    }
  }

  /**
   * Peak is the largest absolute sample and RMS is the square root of the mean square; for
   * example, samples 3 and -4 give peak 4 and RMS about 3.54.
   */
  private fun measureSignal(source: File, wav: WavInfo, startSample: Long, sampleCount: Long): SignalStats {
    RandomAccessFile(source, "r").use { input ->
      input.seek(wav.dataOffset + startSample * BYTES_PER_SAMPLE)
      val buffer = ByteArray(IO_BUFFER_BYTES)
      var remainingBytes = sampleCount * BYTES_PER_SAMPLE
      var peak = 0.0
      var energy = 0.0
      var measuredSamples = 0L

      while (remainingBytes > 0L) {
        if (Thread.currentThread().isInterrupted) {
          throw InterruptedException("AUDIO_PROCESSING_CANCELLED")
        }
        val chunkBytes = minOf(buffer.size.toLong(), remainingBytes).toInt()
        input.readFully(buffer, 0, chunkBytes)
        var position = 0
        while (position < chunkBytes) {
          val sample = (
            (buffer[position].toInt() and 0xFF) or
              (buffer[position + 1].toInt() shl 8)
            ).toShort().toDouble()
          val magnitude = abs(sample)
          if (magnitude > peak) peak = magnitude
          energy += sample * sample
          measuredSamples += 1
          position += BYTES_PER_SAMPLE
        }
        remainingBytes -= chunkBytes
      }

      val rms = if (measuredSamples > 0L) sqrt(energy / measuredSamples) else 0.0
      return SignalStats(peak, rms)
    }
  }

  /**
   * Builds the 44-byte PCM header. One second of audio is 32,000 data bytes, which gives a RIFF
   * size of 32,036 and a byte rate of 32,000.
   */
  private fun writeWavHeader(output: RandomAccessFile, dataBytes: Long, sampleRate: Int) {
    val byteRate = sampleRate * BYTES_PER_SAMPLE
    // Both size fields are unsigned 32-bit, so 36 + dataBytes must fit in 0xFFFFFFFF.
    if (dataBytes > UINT32_MAX - 36L) throw IllegalArgumentException("AUDIO_OUTPUT_TOO_LARGE")
    val header = ByteArray(WAV_HEADER_BYTES)
    putAscii(header, 0, "RIFF")
    putLeInt(header, 4, 36L + dataBytes)
    putAscii(header, 8, "WAVE")
    putAscii(header, 12, "fmt ")
    putLeInt(header, 16, 16L)
    putLeShort(header, 20, PCM_FORMAT)
    putLeShort(header, 22, EXPECTED_CHANNELS)
    putLeInt(header, 24, sampleRate.toLong())
    putLeInt(header, 28, byteRate.toLong())
    putLeShort(header, 32, EXPECTED_BLOCK_ALIGN)
    putLeShort(header, 34, EXPECTED_BITS_PER_SAMPLE)
    putAscii(header, 36, "data")
    putLeInt(header, 40, dataBytes)
    output.seek(0L)
    output.write(header)
  }

  /**
   * Holds per-stream filter and gate state, so an instance must see one range's samples in order.
   */
  private class SampleProcessor(private val preset: String, stats: SignalStats) {
    private val gain: Double
    /**
     * The gate threshold is a fraction of the measured RMS but never below 180; an RMS of 2,000
     * gives 400 for studio and 280 for the other presets.
     */
    private val gateThreshold = max(180.0, stats.rms * if (preset == "studio") 0.20 else 0.14)
    private var gateEnvelope = 1.0
    private var previousInput = 0.0
    private var highPassState = 0.0
    private var lowPassState = 0.0

    init {
      gain = when (preset) {
        "clean" -> normalizedGain(stats.peak, target = 0.86, maxGain = 3.5)
        "warm" -> normalizedGain(stats.peak, target = 0.80, maxGain = 2.8)
        "bright" -> normalizedGain(stats.peak, target = 0.82, maxGain = 3.0)
        "studio" -> normalizedGain(stats.peak, target = 0.90, maxGain = 4.0)
        else -> 1.0
      }
    }

    /**
     * "none" returns the input unchanged. Every other preset first updates a one-pole high-pass
     * (input difference plus 0.985 of the last output) and a low-pass that moves 16% toward each
     * input, then mixes and soft-limits.
     */
    fun process(inputSample: Int): Int {
      if (preset == "none") return inputSample

      val input = inputSample.toDouble()
      val highPassed = input - previousInput + highPassState * 0.985
      previousInput = input
      highPassState = highPassed
      lowPassState += (input - lowPassState) * 0.16

      val value = when (preset) {
        "clean" -> applyGate(highPassed) * gain
        "warm" -> (lowPassState * 0.28 + input * 0.72) * gain
        "bright" -> (input + (input - lowPassState) * 0.30) * gain
        "studio" -> compressSpeech(applyGate(highPassed) * gain)
        else -> input
      }
      return softLimit(value)
    }

    /**
     * The target is 1 at or above the threshold, 0.10 at or below 35% of it, and linear in
     * between. The envelope moves 16% per sample toward a higher target and 2.5% toward a lower
     * one; for example, a threshold of 400 and a magnitude of 200 give a target of about 0.31.
     */
    private fun applyGate(value: Double): Double {
      val magnitude = abs(value)
      val target = when {
        magnitude >= gateThreshold -> 1.0
        magnitude <= gateThreshold * 0.35 -> 0.10
        else -> 0.10 + ((magnitude - gateThreshold * 0.35) / (gateThreshold * 0.65)) * 0.90
      }
      gateEnvelope += (target - gateEnvelope) * if (target > gateEnvelope) 0.16 else 0.025
      return value * gateEnvelope
    }

    /**
     * Above 17,000 the excess is divided by 3 and the sign is kept, so 20,000 becomes 18,000.
     */
    private fun compressSpeech(value: Double): Double {
      val magnitude = abs(value)
      val threshold = 17_000.0
      if (magnitude <= threshold) return value
      val compressed = threshold + (magnitude - threshold) / 3.0
      return if (value < 0.0) -compressed else compressed
    }

    /**
     * tanh keeps results strictly inside ±31,500 and bends large values, so 31,500 maps to about
     * 23,990.
     */
    private fun softLimit(value: Double): Int {
      return (tanh(value / SOFT_LIMIT) * SOFT_LIMIT).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
    }

    companion object {
      /**
       * Scales the peak toward the target fraction of full scale, capped at maxGain. A peak of
       * 16,384 for clean gives 32,767 × 0.86 / 16,384 ≈ 1.72, a peak above the target gives a gain
       * below 1, and near-silence keeps gain 1.
       */
      private fun normalizedGain(peak: Double, target: Double, maxGain: Double): Double {
        return if (peak < 1.0) 1.0 else minOf(maxGain, (Short.MAX_VALUE * target) / peak)
      }

      private const val SOFT_LIMIT = 31_500.0
    }
  }

  private fun readFourCc(stream: RandomAccessFile): String {
    val bytes = ByteArray(4)
    stream.readFully(bytes)
    return String(bytes, Charsets.US_ASCII)
  }

  /**
   * Combines four bytes, least significant first, into a Long, so values up to 0xFFFFFFFF stay
   * non-negative.
   */
  private fun readUnsignedLeInt(stream: RandomAccessFile): Long {
    return stream.readUnsignedByte().toLong() or
      (stream.readUnsignedByte().toLong() shl 8) or
      (stream.readUnsignedByte().toLong() shl 16) or
      (stream.readUnsignedByte().toLong() shl 24)
  }

  private fun readUnsignedLeShort(stream: RandomAccessFile): Int {
    return stream.readUnsignedByte() or (stream.readUnsignedByte() shl 8)
  }

  private fun putAscii(buffer: ByteArray, offset: Int, value: String) {
    value.toByteArray(Charsets.US_ASCII).copyInto(buffer, offset)
  }

  /**
   * Writes the low 32 bits little-endian.
   */
  private fun putLeInt(buffer: ByteArray, offset: Int, value: Long) {
    buffer[offset] = (value and 0xFF).toByte()
    buffer[offset + 1] = ((value shr 8) and 0xFF).toByte()
    buffer[offset + 2] = ((value shr 16) and 0xFF).toByte()
    buffer[offset + 3] = ((value shr 24) and 0xFF).toByte()
  }

  private fun putLeShort(buffer: ByteArray, offset: Int, value: Int) {
    buffer[offset] = (value and 0xFF).toByte()
    buffer[offset + 1] = ((value shr 8) and 0xFF).toByte()
  }

  /**
   * Floors to the earlier sample, so 1,500 ms at 16 kHz is sample 24,000.
   */
  private fun msToSample(milliseconds: Double, sampleRate: Int): Long {
    return floor(milliseconds * sampleRate / 1_000.0).toLong()
  }

  /**
   * Integer division truncates, so 24,001 samples at 16 kHz give 1,500 ms.
   */
  private fun samplesToMs(samples: Long, sampleRate: Int): Long {
    return samples * 1_000L / sampleRate
  }

  /**
   * shutdownNow interrupts a running task, which the processing loops notice between buffers, and
   * it makes later process calls fail with AUDIO_PROCESSOR_UNAVAILABLE.
   */
  override fun invalidate() {
    processingExecutor.shutdownNow()
    super.invalidate()
  }

  /**
   * temporaryFile is set only for content URI copies and is deleted when the task ends.
   */
  private data class InputFile(val file: File, val temporaryFile: File?)
  private data class WavInfo(
    val dataOffset: Long,
    val dataSize: Long,
    val sampleRate: Int,
    val channels: Int,
    val bitsPerSample: Int,
    val blockAlign: Int
  )
  private data class SignalStats(val peak: Double, val rms: Double)

  companion object {
    /**
     * Input must match these exactly and the output header reuses them, so the output format
     * equals the accepted input format, with a byte rate of 32,000.
     */
    private const val EXPECTED_SAMPLE_RATE = 16_000
    private const val EXPECTED_CHANNELS = 1
    private const val EXPECTED_BITS_PER_SAMPLE = 16
    private const val EXPECTED_BLOCK_ALIGN = 2
    private const val EXPECTED_BYTE_RATE = EXPECTED_SAMPLE_RATE * EXPECTED_CHANNELS * (EXPECTED_BITS_PER_SAMPLE / 8)
    private const val PCM_FORMAT = 1
    private const val BYTES_PER_SAMPLE = 2
    private const val WAV_HEADER_BYTES = 44
    /**
     * A 44-byte header plus one two-byte sample.
     */
    private const val MIN_WAV_BYTES = 46L
    /**
     * 256 MiB, applied to input files, to copied content streams and, less the minimum size, to
     * the data chunk.
     */
    private const val MAX_INPUT_BYTES = 256L * 1024L * 1024L
    private const val IO_BUFFER_BYTES = 32 * 1024
    private const val UINT32_MAX = 0xFFFF_FFFFL

    private val SUPPORTED_PRESETS = setOf("none", "clean", "warm", "bright", "studio")
  }
}
