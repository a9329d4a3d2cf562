/*
 * Uploads a local media file from React Native to a server on a background thread and settles the
 * JS promise with the stored file's URL, or with a map for asset uploads. Plain uploads of listed
 * MIME types first try a direct flow: request an intent, PUT the whole file to the returned https
 * URL, then confirm it. If the server lacks that route, or for assets, a chunked session is used:
 * start a session, PUT indexed chunks that are each acknowledged by a running byte count, then
 * complete. Progress goes to JS as events keyed by uploadId, and every request uses one shared
 * OkHttp client.
 */
package com.dorlavan.app

import android.net.Uri
import android.provider.OpenableColumns
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import org.json.JSONObject

class PostMediaUploaderModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "PostMediaUploader"

  /**
   * React Native's NativeEventEmitter expects these two methods on modules that emit events; they
   * do nothing because events go out through DeviceEventManagerModule.
   */
  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Double) {}

  /**
   * Resolves with the URL string and may take the direct-upload path.
   */
  @ReactMethod
  fun uploadInChunks(
    uploadId: String,
    sessionsUrl: String,
    source: String,
    fileName: String,
    mime: String,
    folder: String,
    authorization: String?,
    installToken: String?,
    promise: Promise
  ) {
    uploadChunks(uploadId, sessionsUrl, source, fileName, mime, folder, authorization, installToken, false, promise)
  }

  /**
   * Always uses the chunked session and resolves with a map holding url, assetId and, if present,
   * signedUrl.
   */
  @ReactMethod
  fun uploadAssetInChunks(
    uploadId: String,
    sessionsUrl: String,
    source: String,
    fileName: String,
    mime: String,
    folder: String,
    authorization: String?,
    installToken: String?,
    promise: Promise
  ) {
    uploadChunks(uploadId, sessionsUrl, source, fileName, mime, folder, authorization, installToken, true, promise)
  }

  private fun uploadChunks(
    uploadId: String,
    sessionsUrl: String,
    source: String,
    fileName: String,
    mime: String,
    folder: String,
    authorization: String?,
    installToken: String?,
    returnAsset: Boolean,
    promise: Promise
  ) {
    // A new thread per call keeps the blocking execute() calls off the calling thread, and any
    // exception inside it becomes a promise rejection.
    Thread {
      try {
        val uri = localUri(source)
        val total = size(uri)
        // The size must be from 16 bytes to 100 MiB inclusive. The -1 that size() returns for an
        // unknown length fails here.
        require(total in 16..100L * 1024 * 1024) { "حجم ملف الوسيط غير صالح." }
        // Blank or whitespace-only tokens become null, so authorize leaves that header out.
        val authToken = authorization?.trim()?.takeIf { it.isNotEmpty() }
        val deviceToken = installToken?.trim()?.takeIf { it.isNotEmpty() }

        // A null result means the server offers no direct route, so control falls through to the
        // chunked session.
        if (!returnAsset && mime in DIRECT_MIME_TYPES) {
          uploadDirectOrNull(uploadId, sessionsUrl, uri, total, mime, folder, authToken, deviceToken)?.let {
            promise.resolve(it.getString("url"))
            return@Thread
          }
        }

        val startBody = JSONObject()
          .put("total_bytes", total)
          .put("file_name", fileName)
          .put("mime_type", mime)
          .put("folder", folder)
          .toString()
          .toRequestBody("application/json; charset=utf-8".toMediaType())
        val session = client.newCall(
          Request.Builder().url(sessionsUrl).post(startBody).authorize(authToken, deviceToken).build()
        ).execute().use { response ->
          val body = response.body?.string().orEmpty()
          if (!response.isSuccessful) failedResponse(body, "تعذر بدء جلسة الرفع.")
          JSONObject(body)
        }
        val sessionId = session.getString("session_id")
        val chunkBytes = session.getInt("chunk_bytes")
        // The session id must be exactly 48 lowercase hex characters and chunk_bytes must be
        // 1..1048576, which also caps the buffer allocated below.
        require(sessionId.matches(Regex("[a-f0-9]{48}")) && chunkBytes in 1..1048576) { "Invalid upload session" }

        // A null stream from the resolver ends in the error after this block.
        reactContext.contentResolver.openInputStream(uri)?.use { input ->
          val buffer = ByteArray(chunkBytes)
          var sent = 0L
          var index = 0
          while (sent < total) {
            // For total 2,500,000 and chunk 1,048,576, chunks 0 and 1 are full and chunk 2 reads
            // the remaining 402,848 bytes.
            val toRead = minOf(chunkBytes.toLong(), total - sent).toInt()
            var offset = 0
            // A single read() may return fewer bytes than asked, so reading loops until the chunk
            // is full or the stream ends early.
            while (offset < toRead) {
              val read = input.read(buffer, offset, toRead - offset)
              if (read < 0) error("انتهى الملف قبل اكتماله.")
              offset += read
            }
            // copyOf(toRead) trims stale tail bytes from the reused buffer on the last chunk and
            // detaches the body from later overwrites.
            val chunkBody = buffer.copyOf(toRead).toRequestBody("application/octet-stream".toMediaType())
            val acknowledgement = client.newCall(
              Request.Builder()
                .url("$sessionsUrl/$sessionId/chunks/$index")
                .put(chunkBody)
                .authorize(authToken, deviceToken)
                .build()
            ).execute().use { response ->
              val body = response.body?.string().orEmpty()
              if (!response.isSuccessful) failedResponse(body, "تعذر إرسال جزء الوسيط.")
              JSONObject(body)
            }
            val receivedBytes = acknowledgement.getLong("received_bytes")
            // The server must report exactly the cumulative byte count. Any other value aborts the
            // upload, since nothing here resends a chunk.
            require(receivedBytes == sent + toRead && receivedBytes <= total) { "Invalid upload acknowledgement" }
            sent = receivedBytes
            index += 1
            emitProgress(uploadId, sent, total)
          }
        } ?: error("تعذر فتح ملف الوسيط.")

        // Completion posts an empty body with no media type.
        val complete = client.newCall(
          Request.Builder()
            .url("$sessionsUrl/$sessionId/complete")
            .post(ByteArray(0).toRequestBody(null))
            .authorize(authToken, deviceToken)
            .build()
        ).execute().use { response ->
          val body = response.body?.string().orEmpty()
          if (!response.isSuccessful) failedResponse(body, "تعذر إكمال الرفع.")
          JSONObject(body)
        }
        if (returnAsset) {
          Arguments.createMap().apply {
            putString("url", complete.getString("url"))
            putString("assetId", complete.getString("assetId"))
            if (complete.has("signedUrl")) putString("signedUrl", complete.getString("signedUrl"))
          }.let(promise::resolve)
        } else promise.resolve(complete.getString("url"))
      } catch (error: Exception) {
        // Errors from a failed HTTP response carry the server's code. Everything else is rejected
        // as UPLOAD_FAILED with a fallback message.
        promise.reject(
          if (error is UploadRequestException) error.serverCode else "UPLOAD_FAILED",
          error.message ?: "فشل رفع الوسيط.",
          error
        )
      }
    }.start()
  }

  /**
   * Each header is added only when its value is non-null. header() replaces any earlier value of
   * the same name.
   */
  private fun Request.Builder.authorize(
    authorization: String?,
    installToken: String?
  ): Request.Builder {
    authorization?.let { header("Authorization", it) }
    installToken?.let { header(DEVICE_TOKEN_HEADER, it) }
    return this
  }

  /**
   * Declared Nothing so callers can use it as a statement. An unparseable body becomes an empty
   * object, which yields the default code and the fallback message.
   */
  private fun failedResponse(body: String, fallback: String): Nothing {
    val error = runCatching { JSONObject(body) }.getOrElse { JSONObject() }
    throw UploadRequestException(error.optString("code").ifBlank { "UPLOAD_FAILED" }, error.optString("error").ifBlank { fallback })
  }

  /**
   * Carries the server's error code through to promise.reject.
   */
  private class UploadRequestException(val serverCode: String, message: String) : IllegalStateException(message)

  /**
   * Builds the same exception as failedResponse but returns it for the caller to throw.
   */
  private fun responseError(body: String, fallback: String): UploadRequestException {
    val error = runCatching { JSONObject(body) }.getOrElse { JSONObject() }
    return UploadRequestException(
      error.optString("code").ifBlank { "UPLOAD_FAILED" },
      error.optString("error").ifBlank { fallback }
    )
  }

  private fun uploadDirectOrNull(
    uploadId: String,
    sessionsUrl: String,
    uri: Uri,
    total: Long,
    mime: String,
    folder: String,
    authorization: String?,
    installToken: String?
  ): JSONObject? {
    // For example, ".../api/upload-sessions/" becomes ".../api/upload-direct". A URL without that
    // ending stays unchanged, and the method returns null.
    val directUrl = sessionsUrl.replace(Regex("/upload-sessions/?$"), "/upload-direct")
    if (directUrl == sessionsUrl) return null
    val intentBody = JSONObject()
      .put("total_bytes", total)
      .put("mime_type", mime)
      .put("folder", folder)
      .toString()
      .toRequestBody("application/json; charset=utf-8".toMediaType())
    val intent = client.newCall(
      Request.Builder().url(directUrl).post(intentBody).authorize(authorization, installToken).build()
    ).execute().use { response ->
      val body = response.body?.string().orEmpty()
      // Direct upload not offered by the server: fall back to chunked sessions.
      if (response.code == 404 || response.code == 405 || response.code == 501) return null
      if (!response.isSuccessful) throw responseError(body, "تعذر بدء الرفع المباشر.")
      runCatching { JSONObject(body) }.getOrElse {
        throw UploadRequestException("UPLOAD_FAILED", "استجابة بدء الرفع المباشر غير صالحة.")
      }
    }
    // optString gives an empty string for missing keys, which then fails the checks below.
    val intentId = intent.optString("intent_id")
    val uploadUrl = intent.optString("upload_url")
    val headers = intent.optJSONObject("required_headers")
      ?: throw UploadRequestException("UPLOAD_FAILED", "ترويسات الرفع المباشر غير صالحة.")
    val expectedContentType = headers.optString("Content-Type")
    val ownerHeader = headers.optString("x-amz-meta-owner")
    val safeIntent = intentId.matches(Regex("[a-f0-9]{48}"))
    val safeUrl = uploadUrl.startsWith("https://")
    // Content-Type must equal the requested mime. The owner header is either absent or a decimal
    // of 1 to 20 digits without a leading zero.
    val safeHeaders = expectedContentType == mime &&
      (ownerHeader.isEmpty() || ownerHeader.matches(Regex("[1-9][0-9]{0,19}")))
    if (!safeIntent || !safeUrl || !safeHeaders) {
      throw UploadRequestException("UPLOAD_FAILED", "بيانات الرفع المباشر غير صالحة.")
    }

    // The body streams straight from the resolver in 64 KiB reads and emits progress after each
    // write. The stream is reopened and the counter reset on every writeTo call.
    val fileBody = object : RequestBody() {
      override fun contentType() = mime.toMediaType()
      override fun contentLength() = total
      override fun writeTo(sink: BufferedSink) {
        var sent = 0L
        reactContext.contentResolver.openInputStream(uri)?.use { input ->
          val buffer = ByteArray(64 * 1024)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (read == 0) continue
            sink.write(buffer, 0, read)
            sent += read
            emitProgress(uploadId, sent, total)
          }
        } ?: error("تعذر فتح ملف الوسيط.")
        // The declared contentLength was total, so a different byte count means the file changed
        // and fails the request.
        check(sent == total) { "حجم ملف الوسيط تغيّر أثناء الرفع." }
      }
    }
    // The storage URL gets only the content type and optional owner header, and the auth tokens
    // are not sent to it.
    client.newCall(
      Request.Builder()
        .url(uploadUrl)
        .header("Content-Type", expectedContentType)
        .apply { if (ownerHeader.isNotEmpty()) header("x-amz-meta-owner", ownerHeader) }
        .put(fileBody)
        .build()
    ).execute().use { response ->
      val body = response.body?.string().orEmpty()
      if (!response.isSuccessful) throw responseError(body, "تعذر رفع الوسيط مباشرة إلى التخزين.")
    }

    // Confirmation goes back to the API under the intent id, with the usual auth headers.
    val complete = client.newCall(
      Request.Builder()
        .url("$directUrl/$intentId/complete")
        .post(ByteArray(0).toRequestBody(null))
        .authorize(authorization, installToken)
        .build()
    ).execute().use { response ->
      val body = response.body?.string().orEmpty()
      if (!response.isSuccessful) throw responseError(body, "تعذر اعتماد الرفع المباشر.")
      runCatching { JSONObject(body) }.getOrElse {
        throw UploadRequestException("UPLOAD_FAILED", "استجابة اعتماد الرفع المباشر غير صالحة.")
      }
    }
    // A missing or non-https URL in the confirmation is rejected.
    if (!complete.optString("url").startsWith("https://")) {
      throw UploadRequestException("UPLOAD_FAILED", "رابط الوسيط المرفوع غير صالح.")
    }
    // Reports total/total once the upload is confirmed.
    emitProgress(uploadId, total, total)
    return complete
  }

  private fun emitProgress(uploadId: String, received: Long, total: Long) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT, Arguments.createMap().apply {
        putString("uploadId", uploadId)
        // JS numbers are doubles, so the byte counts are sent as doubles.
        putDouble("received", received.toDouble())
        putDouble("total", total.toDouble())
      })
  }

  private fun localUri(source: String): Uri {
    val value = source.trim()
    require(value.isNotEmpty()) { "مسار ملف الوسيط فارغ." }
    val uri = if (value.startsWith("/")) Uri.fromFile(File(value)) else Uri.parse(value)
    require(uri.scheme.equals("file", true) || uri.scheme.equals("content", true)) { "يجب اختيار ملف وسيط محلي." }
    return uri
  }

  private fun size(uri: Uri): Long {
    // For a missing file, File.length() returns 0, which fails the 16-byte minimum.
    if (uri.scheme.equals("file", true)) return uri.path?.let(::File)?.length() ?: -1L
    // Tries the provider's SIZE column first, then the asset descriptor length. Nonpositive sizes
    // and errors fall through to -1.
    return runCatching {
      reactContext.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
        if (!cursor.moveToFirst() || cursor.isNull(0)) null
        else cursor.getLong(0).takeIf { it > 0L }
      }
    }.getOrNull() ?: runCatching {
      reactContext.contentResolver
        .openAssetFileDescriptor(uri, "r")
        ?.use { it.length.takeIf { length -> length > 0L } }
    }.getOrNull()
      ?: -1L
  }

  companion object {
    private const val EVENT = "PostMediaUploadProgress"
    private const val DEVICE_TOKEN_HEADER = "X-" + "Install-Token"
    /**
     * Only these MIME types are tried through the direct-upload path.
     */
    private val DIRECT_MIME_TYPES = setOf(
      "image/jpeg", "video/mp4", "video/quicktime", "video/webm",
      "audio/mpeg", "audio/wav", "audio/ogg", "audio/mp4"
    )
    /**
     * The long read and write timeouts leave room for a whole-file PUT or a slow chunk.
     */
    private val client = OkHttpClient.Builder()
      .connectTimeout(30, TimeUnit.SECONDS)
      .readTimeout(5, TimeUnit.MINUTES)
      .writeTimeout(5, TimeUnit.MINUTES)
      .build()
  }
}
