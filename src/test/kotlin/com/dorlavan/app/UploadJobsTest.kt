package com.dorlavan.app

import java.io.File
import java.util.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UploadJobsTest : AppTest() {
  /**
   * Seeding Random with the size makes each file's bytes the same on every run.
   */
  private fun media(name: String, size: Int) =
    File(app.filesDir, name).apply { writeBytes(ByteArray(size).also(Random(size.toLong())::nextBytes)) }

  private fun upload(method: String, file: File, mime: String, folder: String = "posts", auth: String? = "Bearer t") =
    call("PostMediaUploader", method, "up-1", "${server.http}/upload-sessions", file.path, file.name, mime, folder, auth, "device-7")

  @Test
  fun chunkedUploadHoldsTheBytesAndReportsRisingProgress() {
    val file = media("clip.bin", 600_000)
    val url = upload("uploadInChunks", file, "application/octet-stream").value as String
    assertArrayEquals(file.readBytes(), fetch(url))
    val received = events("PostMediaUploadProgress").map { (it["received"] as Number).toLong() }
    // Progress moves in steps of 262,144 bytes (256 KiB), with the last step at the file size, so
    // 600,000 bytes take three chunks.
    assertEquals(listOf(262_144L, 524_288L, 600_000L), received)
    assertTrue(events("PostMediaUploadProgress").all { it["uploadId"] == "up-1" && it["total"] == 600_000L })
  }

  @Test
  fun listedMimeTypesGoDirectWithoutCredentialsToStorageOrFallBack() {
    val file = media("photo.jpg", 300_000)
    val url = upload("uploadInChunks", file, "image/jpeg").value as String
    assertTrue(url.startsWith("https://"))
    assertArrayEquals(file.readBytes(), fetch(url))
    // The direct path sends the bearer token only to /upload-direct, and the storage PUT must
    // carry no Authorization header.
    val storagePut = server.requests.single { it.path!!.startsWith("/storage/") }
    assertNull(storagePut.getHeader("Authorization"))
    assertEquals("Bearer t", server.requests.first { it.path == "/upload-direct" }.getHeader("Authorization"))
    assertEquals(300_000L, events("PostMediaUploadProgress").last()["received"])

    // Once the server refuses direct uploads, the same JPEG must fall back to the chunked path.
    server.directUploads = false
    val fallback = upload("uploadInChunks", file, "image/jpeg").value as String
    assertTrue(fallback.startsWith(server.http) && fallback.endsWith("/photo.jpg"))
    assertArrayEquals(file.readBytes(), fetch(fallback))
  }

  @Test
  fun assetUploadAlwaysUsesChunksAndAnswersTheAsset() {
    val file = media("photo.jpg", 300_000)
    @Suppress("UNCHECKED_CAST")
    val asset = upload("uploadAssetInChunks", file, "image/jpeg").value as Map<String, Any?>
    // Asset uploads never call /upload-direct, even for a JPEG.
    assertTrue(server.requests.none { it.path == "/upload-direct" })
    assertTrue((asset["url"] as String).contains(asset["assetId"] as String))
    assertArrayEquals(file.readBytes(), fetch(asset["signedUrl"] as String))
  }

  @Test
  fun tinyFilesRemoteSourcesAndServerErrorsReject() {
    // A 15-byte file, an https source path and a folder of ../etc all reject, but only the folder
    // case has its own code and message.
    assertEquals("UPLOAD_FAILED", upload("uploadInChunks", media("tiny.bin", 15), "application/octet-stream").errorCode)
    val remote = call("PostMediaUploader", "uploadInChunks", "up-2", "${server.http}/upload-sessions", "https://example.org/a.bin", "a.bin", "application/octet-stream", "posts", null, null)
    assertEquals("UPLOAD_FAILED", remote.errorCode)
    val refused = upload("uploadInChunks", media("clip.bin", 1000), "application/octet-stream", folder = "../etc")
    assertEquals("UPLOAD_FOLDER_INVALID", refused.errorCode)
    assertEquals("Unknown folder", refused.errorMessage)
  }
}
