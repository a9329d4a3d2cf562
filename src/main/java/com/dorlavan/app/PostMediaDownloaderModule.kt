/*
 * Exposes "PostMediaDownloader" to JS. download hands the file to the system DownloadManager,
 * saving it into the public Downloads folder, then polls its status on the main thread every 250
 * ms. Each poll emits a "postMediaDownloadProgress" event tagged with requestId. The promise
 * resolves with the file's content URI on success, or rejects on failure, a missing record or a
 * thrown error; polling stops once the promise is settled.
 */
package com.dorlavan.app

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class PostMediaDownloaderModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  private val manager =
    reactContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
  private val handler = Handler(Looper.getMainLooper())

  override fun getName(): String = "PostMediaDownloader"

  @ReactMethod
  fun download(requestId: String, url: String, fileName: String, mimeType: String, promise: Promise) {
    // mimeType may be blank and then falls back to application/octet-stream below.
    if (requestId.isBlank() || url.isBlank() || fileName.isBlank()) {
      promise.reject("INVALID_DOWNLOAD", "بيانات التنزيل غير مكتملة.")
      return
    }
    try {
      // fileName serves as both the notification title and the destination name; the notification
      // remains after completion, and metered and roaming networks are allowed.
      val request =
        DownloadManager.Request(Uri.parse(url))
          .setTitle(fileName)
          .setMimeType(mimeType.ifBlank { "application/octet-stream" })
          .setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
          )
          .setAllowedOverMetered(true)
          .setAllowedOverRoaming(true)
          .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
      // The id from enqueue drives polling; errors from building or enqueueing the request reject
      // with DOWNLOAD_START_FAILED.
      poll(requestId, manager.enqueue(request), promise)
    } catch (error: Throwable) {
      promise.reject("DOWNLOAD_START_FAILED", "تعذر بدء تنزيل الوسائط.", error)
    }
  }

  /**
   * The first check is posted at once, later ones every 250 ms; a pending or paused download keeps
   * polling until it reaches a terminal status or throws.
   */
  private fun poll(requestId: String, downloadId: Long, promise: Promise) {
    handler.post(
      object : Runnable {
        override fun run() {
          try {
            // use closes the cursor on each tick; no row means the download record is gone, for
            // example after being cancelled.
            manager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
              if (cursor == null || !cursor.moveToFirst()) {
                promise.reject("DOWNLOAD_MISSING", "تعذر متابعة تنزيل الوسائط.")
                return
              }
              val status =
                cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
              val downloaded =
                cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
              val total =
                cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
              // Progress is emitted before the status check, so the final terminal status is also
              // sent as an event.
              emitProgress(requestId, downloaded, total, status)
              when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                  // A null URI resolves as an empty string.
                  val uri = manager.getUriForDownloadedFile(downloadId)?.toString().orEmpty()
                  promise.resolve(uri)
                }
                DownloadManager.STATUS_FAILED -> {
                  val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                  // The numeric DownloadManager reason code is appended to the message.
                  promise.reject("DOWNLOAD_FAILED", "فشل تنزيل الوسائط ($reason).")
                }
                else -> handler.postDelayed(this, 250L)
              }
            }
          } catch (error: Throwable) {
            promise.reject("DOWNLOAD_FAILED", "فشل تنزيل الوسائط.", error)
          }
        }
      }
    )
  }

  /**
   * progress is written over total, e.g. 512 of 2048 bytes gives 0.25; when total is unknown
   * (DownloadManager reports -1) it is 0.0. Longs go out as doubles because bridge maps have no
   * long type.
   */
  private fun emitProgress(requestId: String, written: Long, total: Long, status: Int) {
    val payload = Arguments.createMap().apply {
      putString("requestId", requestId)
      putDouble("written", written.toDouble())
      putDouble("total", total.toDouble())
      putInt("status", status)
      putDouble("progress", if (total > 0) written.toDouble() / total.toDouble() else 0.0)
    }
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("postMediaDownloadProgress", payload)
  }

  /**
   * Required by JS NativeEventEmitter; both are no-ops because events are emitted whether or not
   * anything listens.
   */
  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Int) {}
}
