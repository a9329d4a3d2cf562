/*
 * Runs PostMediaDownloader.download against the local media server and checks where the file lands
 * and which progress events fire. A successful download resolves with a file URI in the public
 * Downloads folder and emits postMediaDownloadProgress events tagged with the request id. Failures
 * reject with a code, either DOWNLOAD_FAILED carrying the HTTP reason or INVALID_DOWNLOAD for
 * blank arguments.
 */
package com.dorlavan.app

import android.net.Uri
import android.os.Environment
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DownloadJobsTest : AppTest() {
  @Test
  fun servedFileLandsInDownloadsWithProgress() {
    val bytes = ByteArray(200_000) { (it % 251).toByte() }
    File(served, "clip.mp4").writeBytes(bytes)
    val uri = call("PostMediaDownloader", "download", "req-1", "${server.http}/files/clip.mp4", "clip.mp4", "video/mp4").value as String
    val stored = File(Uri.parse(uri).path!!)
    assertEquals(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "clip.mp4"), stored)
    assertArrayEquals(bytes, stored.readBytes())
    val progress = events("postMediaDownloadProgress")
    // Every event must carry the request id and a progress fraction within 0..1.
    assertTrue(progress.all { it["requestId"] == "req-1" && (it["progress"] as Number).toDouble() in 0.0..1.0 })
    // The last event must report written equal to total, both 200000, with progress exactly 1.
    assertEquals(mapOf("written" to 200_000L, "total" to 200_000L, "progress" to 1L), progress.last().filterKeys { it != "requestId" && it != "status" })
  }

  @Test
  fun missingFileRejectsWithTheReasonAndBlankFieldsAreInvalid() {
    val failed = call("PostMediaDownloader", "download", "req-2", "${server.http}/files/none.mp4", "none.mp4", "video/mp4")
    assertEquals("DOWNLOAD_FAILED", failed.errorCode)
    assertTrue(failed.errorMessage!!.contains("404"))
    // A blank request id, URL or file name, each on its own, is refused before any network access.
    for (args in listOf(listOf(" ", "u", "f"), listOf("r", "", "f"), listOf("r", "u", " "))) {
      assertEquals("INVALID_DOWNLOAD", call("PostMediaDownloader", "download", args[0], args[1], args[2], "video/mp4").errorCode)
    }
    File(served, "a.bin").writeBytes(ByteArray(100))
    // An empty MIME type is still accepted and resolves with a URI.
    assertTrue(call("PostMediaDownloader", "download", "req-3", "${server.http}/files/a.bin", "a.bin", "").value is String)
  }
}
