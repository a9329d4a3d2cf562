/*
 * Stand-in for Android's system download service. Robolectric's own DownloadManager shadow only
 * records requests, so a download never ends; this shadow (listed in robolectric.properties)
 * really fetches each enqueued request's URL on a worker thread into the destination that the
 * request names, and reports status, bytes so far, total size and the failure reason (the HTTP
 * status, as the system service does) through the manager's query cursor.
 */
package com.dorlavan.stubs

import android.app.DownloadManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

/**
 * Runs each enqueued download on its own thread, writing to a .part file beside the destination
 * and renaming it on success, while query and getUriForDownloadedFile read the shared map under
 * its lock.
 */
@Implements(DownloadManager::class)
class ShadowSystemDownloads {
  private class Download(val id: Long, val destination: File) {
    @Volatile var status = DownloadManager.STATUS_PENDING
    @Volatile var written = 0L
    @Volatile var total = -1L
    @Volatile var reason = 0
  }

  private val downloads = LinkedHashMap<Long, Download>()
  private var nextId = 1L

  @Implementation
  protected fun enqueue(request: DownloadManager.Request): Long {
    val source = ReflectionHelpers.getField<Uri>(request, "mUri")
    val destination = File(ReflectionHelpers.getField<Uri>(request, "mDestinationUri").path!!)
    val download = synchronized(downloads) { Download(nextId++, destination).also { downloads[it.id] = it } }
    Thread({ fetch(source, download) }, "download-${download.id}").start()
    return download.id
  }

  private fun fetch(source: Uri, download: Download) {
    try {
      val connection = URL(source.toString()).openConnection() as HttpURLConnection
      download.status = DownloadManager.STATUS_RUNNING
      if (connection.responseCode !in 200..299) {
        download.reason = connection.responseCode
        download.status = DownloadManager.STATUS_FAILED
        return
      }
      download.total = connection.contentLengthLong
      download.destination.parentFile?.mkdirs()
      val partial = File(download.destination.path + ".part")
      connection.inputStream.use { input ->
        partial.outputStream().use { output ->
          val buffer = ByteArray(16 * 1024)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            download.written += read
          }
        }
      }
      if (!partial.renameTo(download.destination)) throw IOException("cannot store ${download.destination}")
      download.total = download.written
      download.status = DownloadManager.STATUS_SUCCESSFUL
    } catch (error: IOException) {
      download.reason = DownloadManager.ERROR_HTTP_DATA_ERROR
      download.status = DownloadManager.STATUS_FAILED
    }
  }

  @Implementation
  protected fun query(query: DownloadManager.Query): Cursor {
    // Only the id filter is applied; a status filter set on the query is ignored, unlike Android,
    // which applies it.
    val ids = ReflectionHelpers.getField<LongArray?>(query, "mIds")
    val cursor = MatrixCursor(arrayOf(
      DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
      DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_LOCAL_URI,
    ))
    synchronized(downloads) {
      downloads.values.filter { ids == null || it.id in ids }.forEach {
        cursor.addRow(arrayOf<Any?>(it.id, it.status, it.written, it.total, it.reason, Uri.fromFile(it.destination).toString()))
      }
    }
    return cursor
  }

  @Implementation
  protected fun getUriForDownloadedFile(id: Long): Uri? =
    synchronized(downloads) { downloads[id] }
      ?.takeIf { it.status == DownloadManager.STATUS_SUCCESSFUL }
      ?.let { Uri.fromFile(it.destination) }
}
