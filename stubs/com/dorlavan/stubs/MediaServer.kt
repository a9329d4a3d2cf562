/*
 * Stand-in for the app's media server, which cannot be had here: a small working replacement on
 * loopback, over HTTP and HTTPS (a throwaway certificate that this JVM is made to trust). It keeps
 * upload sessions and direct-upload intents in memory and serves what was uploaded and the files
 * of a folder given to it. Used by the runner and by the tests of uploads, downloads and images.
 *
 *   POST /upload-sessions {total_bytes, file_name, mime_type, folder} -> {session_id, chunk_bytes}
 *   PUT  /upload-sessions/<id>/chunks/<n>                               -> {received_bytes}
 *   POST /upload-sessions/<id>/complete                                 -> {url, assetId, signedUrl}
 *   POST /upload-direct {total_bytes, mime_type, folder} -> {intent_id, upload_url, required_headers}
 *   PUT  /storage/<intent> (the upload_url)                             -> 200
 *   POST /upload-direct/<intent>/complete                               -> {url}
 *   GET  /media/<assetId>/<name> and /files/<name>                      -> the file
 * Refusals answer a non-2xx status with {code, error}.
 */
package com.dorlavan.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject

class MediaServer(private val folder: File? = null) : Dispatcher() {
  private class Upload(val total: Long, val name: String, val mime: String) {
    val bytes = ByteArrayOutputStream()
    var chunks = 0
  }

  private val plain = MockWebServer()
  private val secure = MockWebServer()
  private val sessions = HashMap<String, Upload>()
  private val intents = HashMap<String, Upload>()
  private val stored = HashMap<String, Pair<String, ByteArray>>()
  private val random = SecureRandom()

  /** Every request, in order, as the server received it. */
  val requests: MutableList<RecordedRequest> = java.util.Collections.synchronizedList(mutableListOf())
  /** Off: /upload-direct answers 404, as a server without direct upload. */
  var directUploads = true
  val http: String get() = plain.url("/").toString().trimEnd('/')
  val https: String get() = secure.url("/").toString().trimEnd('/')

  fun start(): MediaServer {
    secure.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
    for (server in listOf(plain, secure)) {
      server.dispatcher = this
      server.start(InetAddress.getByName("127.0.0.1"), 0)
    }
    return this
  }

  fun stop() {
    plain.shutdown()
    secure.shutdown()
  }


  private fun id(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

  private fun json(status: Int, body: JSONObject) =
    MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

  private fun refuse(status: Int, code: String, error: String) =
    json(status, JSONObject().put("code", code).put("error", error))

  private fun contentType(name: String) =
    when (name.substringAfterLast('.', "").lowercase()) {
      "jpg", "jpeg" -> "image/jpeg"
      "png" -> "image/png"
      "html" -> "text/html"
      "wav" -> "audio/wav"
      "mp4" -> "video/mp4"
      else -> "application/octet-stream"
    }

  private fun file(contentType: String, bytes: ByteArray) =
    MockResponse().setHeader("Content-Type", contentType).setBody(Buffer().write(bytes))

  override fun dispatch(request: RecordedRequest): MockResponse {
    requests += request
    val path = request.requestUrl!!.encodedPath
    val parts = path.trim('/').split('/')
    return synchronized(this) {
      when {
        request.method == "POST" && path == "/upload-sessions" -> startSession(request)
        request.method == "PUT" && parts.size == 4 && parts[0] == "upload-sessions" && parts[2] == "chunks" ->
          putChunk(parts[1], parts[3].toIntOrNull(), request.body.readByteArray())
        request.method == "POST" && parts.size == 3 && parts[0] == "upload-sessions" && parts[2] == "complete" ->
          completeSession(parts[1])
        request.method == "POST" && path == "/upload-direct" ->
          if (directUploads) startDirect(request) else refuse(404, "NOT_FOUND", "Direct upload is not offered")
        request.method == "PUT" && parts.size == 2 && parts[0] == "storage" -> putDirect(parts[1], request)
        request.method == "POST" && parts.size == 3 && parts[0] == "upload-direct" && parts[2] == "complete" ->
          completeDirect(parts[1])
        request.method == "GET" && parts.size == 3 && parts[0] == "media" ->
          stored[parts[1]]?.let { (mime, bytes) -> file(mime, bytes) } ?: refuse(404, "NOT_FOUND", "No such media")
        request.method == "GET" && parts.size == 2 && parts[0] == "files" -> {
          val served = folder?.let { File(it, parts[1]) }
          if (served != null && served.isFile && !parts[1].startsWith(".")) file(contentType(parts[1]), served.readBytes())
          else refuse(404, "NOT_FOUND", "No such file")
        }
        else -> refuse(404, "NOT_FOUND", "Unknown route")
      }
    }
  }

  /** Checks a start request's fields; null when they are acceptable. */
  private fun invalidStart(body: JSONObject): MockResponse? {
    val total = body.optLong("total_bytes", -1)
    return when {
      total <= 0 -> refuse(400, "UPLOAD_SIZE_INVALID", "total_bytes must be positive")
      !body.optString("folder").matches(Regex("[a-z0-9_-]{1,40}")) -> refuse(400, "UPLOAD_FOLDER_INVALID", "Unknown folder")
      body.optString("mime_type").isBlank() -> refuse(400, "UPLOAD_MIME_INVALID", "mime_type is required")
      else -> null
    }
  }

  private fun startSession(request: RecordedRequest): MockResponse {
    val body = JSONObject(request.body.readUtf8())
    invalidStart(body)?.let { return it }
    val name = body.optString("file_name").takeIf { it.matches(Regex("[A-Za-z0-9._-]{1,100}")) }
      ?: return refuse(400, "UPLOAD_NAME_INVALID", "file_name is not a plain file name")
    val id = id(24)
    sessions[id] = Upload(body.getLong("total_bytes"), name, body.getString("mime_type"))
    return json(200, JSONObject().put("session_id", id).put("chunk_bytes", CHUNK_BYTES))
  }

  private fun putChunk(id: String, index: Int?, bytes: ByteArray): MockResponse {
    val upload = sessions[id] ?: return refuse(404, "UPLOAD_SESSION_UNKNOWN", "No such upload session")
    if (index != upload.chunks) return refuse(409, "UPLOAD_CHUNK_OUT_OF_ORDER", "Expected chunk ${upload.chunks}")
    if (upload.bytes.size() + bytes.size > upload.total) return refuse(413, "UPLOAD_TOO_LARGE", "More bytes than total_bytes")
    upload.bytes.write(bytes)
    upload.chunks++
    return json(200, JSONObject().put("received_bytes", upload.bytes.size()))
  }

  /** Stores an upload whose bytes have all arrived under a new asset id, and answers it. */
  private fun complete(uploads: MutableMap<String, Upload>, id: String, unknown: MockResponse, answer: (Upload, String) -> JSONObject): MockResponse {
    val upload = uploads[id] ?: return unknown
    if (upload.bytes.size().toLong() != upload.total) return refuse(409, "UPLOAD_INCOMPLETE", "Not all bytes arrived")
    uploads.remove(id)
    val assetId = id(16)
    stored[assetId] = upload.mime to upload.bytes.toByteArray()
    return json(200, answer(upload, assetId))
  }

  private fun completeSession(id: String) =
    complete(sessions, id, refuse(404, "UPLOAD_SESSION_UNKNOWN", "No such upload session")) { upload, assetId ->
      JSONObject()
        .put("url", "$http/media/$assetId/${upload.name}")
        .put("assetId", assetId)
        .put("signedUrl", "$https/media/$assetId/${upload.name}?expires=${System.currentTimeMillis() / 1000 + 3600}")
    }

  private fun startDirect(request: RecordedRequest): MockResponse {
    val body = JSONObject(request.body.readUtf8())
    invalidStart(body)?.let { return it }
    val id = id(24)
    val mime = body.getString("mime_type")
    intents[id] = Upload(body.getLong("total_bytes"), "upload", mime)
    return json(200, JSONObject()
      .put("intent_id", id)
      .put("upload_url", "$https/storage/$id")
      .put("required_headers", JSONObject().put("Content-Type", mime).put("x-amz-meta-owner", OWNER)))
  }

  private fun putDirect(id: String, request: RecordedRequest): MockResponse {
    val upload = intents[id] ?: return refuse(404, "UPLOAD_INTENT_UNKNOWN", "No such upload intent")
    if (request.getHeader("Content-Type") != upload.mime || request.getHeader("x-amz-meta-owner") != OWNER) {
      return refuse(403, "STORAGE_HEADERS_MISMATCH", "The required headers were not sent")
    }
    val bytes = request.body.readByteArray()
    if (bytes.size.toLong() != upload.total) return refuse(400, "UPLOAD_SIZE_MISMATCH", "The body is not total_bytes long")
    upload.bytes.reset()
    upload.bytes.write(bytes)
    return MockResponse().setResponseCode(200)
  }

  private fun completeDirect(id: String) =
    complete(intents, id, refuse(404, "UPLOAD_INTENT_UNKNOWN", "No such upload intent")) { upload, assetId ->
      JSONObject().put("url", "$https/media/$assetId/${upload.name}")
    }

  companion object {
    /** One certificate for the whole JVM, since HTTP clients keep the trust they were built with. */
    private val certificate by lazy {
      trust(HeldCertificate.Builder().addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build())
    }

    /** Makes the JVM trust the certificate; call before any HTTP client is built. */
    fun trustCertificate() {
      certificate
    }
    const val CHUNK_BYTES = 256 * 1024
    /** The JVM's default trust store becomes one that holds the throwaway certificate. */
    private fun trust(certificate: HeldCertificate): HeldCertificate {
      val store = KeyStore.getInstance("PKCS12").apply {
        load(null, null)
        setCertificateEntry("media-server", certificate.certificate)
      }
      val file = File.createTempFile("media-server-trust", ".p12").apply { deleteOnExit() }
      file.outputStream().use { store.store(it, "changeit".toCharArray()) }
      System.setProperty("javax.net.ssl.trustStore", file.path)
      System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
      System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
      return certificate
    }

    private const val OWNER = "42"
  }
}
