package com.dorlavan.app

import android.app.Notification
import android.app.NotificationManager
import android.app.Person
import android.content.Intent
import android.content.LocusId
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import androidx.core.content.LocusIdCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.core.text.BidiFormatter
import androidx.core.text.TextDirectionHeuristicsCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class IdentityImageCacheModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * One worker thread runs every queued job, so a slow download or the notification lookup's
     * retry sleeps delay list, remove and any other job queued behind it.
     */
    private val cacheExecutor = Executors.newSingleThreadExecutor()
    /**
     * Set while a store download is queued or running. A second store call in that window resolves
     * 0.0 at once instead of queueing, and store's finally block clears the flag.
     */
    private val downloadBusy = AtomicBoolean(false)

    override fun getName(): String = "IdentityImageCache"

    /**
     * Accepts only 16 to 64 lowercase hex characters followed by .img. For example
     * '0123456789abcdef.img' passes, while '../x.img', uppercase hex or a name ending in '.part'
     * fails. This keeps caller-supplied names inside the directory and hides temporary files from
     * list.
     */
    private fun isSafeFileName(fileName: String): Boolean {
        return fileName.matches(Regex("[a-f0-9]{16,64}\\.img"))
    }

    /**
     * Creates the directory on demand and ignores a mkdirs failure, so later file operations are
     * what fail in that case.
     */
    private fun cacheDirectory(): File {
        val directory = File(reactApplicationContext.filesDir, DIRECTORY_NAME)
        if (!directory.exists()) directory.mkdirs()
        return directory
    }

    /**
     * cacheDir may be cleared by the system, so prepareNotificationAvatar downloads again whenever
     * the PNG is missing.
     */
    private fun notificationAvatarDirectory(): File {
        val directory = File(reactApplicationContext.cacheDir, NOTIFICATION_DIRECTORY_NAME)
        if (!directory.exists()) directory.mkdirs()
        return directory
    }

    /**
     * Runs on the calling thread rather than the executor. If canonicalPath throws, the
     * IOException becomes a rejection.
     */
    @ReactMethod
    fun getDirectory(promise: Promise) {
        try {
            promise.resolve(cacheDirectory().canonicalPath)
        } catch (error: Exception) {
            promise.reject("IDENTITY_CACHE_DIR_ERROR", "Identity cache directory unavailable", error)
        }
    }

    @ReactMethod
    fun list(promise: Promise) {
        cacheExecutor.execute {
            try {
                val items = WritableNativeArray()
                // listFiles returns null if the directory cannot be read, and then an empty array
                // is resolved. Entries that fail the name check, including in-progress .part
                // files, are skipped.
                cacheDirectory().listFiles()?.forEach { file ->
                    if (!file.isFile || !isSafeFileName(file.name)) return@forEach
                    items.pushMap(WritableNativeMap().apply {
                        putString("fileName", file.name)
                        putDouble("bytes", file.length().toDouble())
                        // savedAt is lastModified in epoch milliseconds. Like bytes, it is sent as
                        // a double because the bridge map has no long setter.
                        putDouble("savedAt", file.lastModified().toDouble())
                    })
                }
                promise.resolve(items)
            } catch (error: Exception) {
                promise.reject("IDENTITY_CACHE_LIST_ERROR", "Identity cache listing failed", error)
            }
        }
    }

    /**
     * Downloads url into the cache as fileName and resolves the stored size in bytes, or 0.0 on
     * any failure. It never rejects.
     */
    @ReactMethod
    fun store(fileName: String, url: String, maxBytes: Double, overwrite: Boolean, promise: Promise) {
        // maxBytes is truncated to a long, so 0.9 becomes 0 and is refused just like a negative
        // limit.
        if (!isSafeFileName(fileName) || maxBytes.toLong() <= 0L) {
            promise.resolve(0.0)
            return
        }
        // Only one download runs at a time. If another store holds the flag, this call reports 0.0
        // without waiting.
        if (!downloadBusy.compareAndSet(false, true)) {
            promise.resolve(0.0)
            return
        }

        cacheExecutor.execute {
            var connection: HttpURLConnection? = null
            var temporary: File? = null
            try {
                val requestUrl = URL(url)
                // Only http and https are fetched. A scheme with no URL handler already throws
                // inside URL() and resolves 0.0 through the catch.
                if (requestUrl.protocol != "http" && requestUrl.protocol != "https") {
                    promise.resolve(0.0)
                    return@execute
                }
                val directory = cacheDirectory()
                val target = File(directory, fileName)
                // On a cache hit with overwrite false, an existing non-empty file is reported by
                // its size and no network request is made.
                if (target.isFile && target.length() > 0L && !overwrite) {
                    promise.resolve(target.length().toDouble())
                    return@execute
                }

                connection = requestUrl.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // HttpURLConnection follows redirects only within the same protocol. An
                // http-to-https redirect therefore ends as a non-200 response and resolves 0.0.
                connection.instanceFollowRedirects = true
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                connection.setRequestProperty("Accept", ACCEPT_HEADER)
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    promise.resolve(0.0)
                    return@execute
                }
                val maximum = maxBytes.toLong()
                // contentLengthLong is -1 when the server sends no length, which passes this
                // check. The running count in the read loop then enforces the limit.
                if (connection.contentLengthLong > maximum) {
                    promise.resolve(0.0)
                    return@execute
                }

                // Data is written to a .part sibling first, so the target name never holds a
                // partial download.
                temporary = File(directory, "$fileName.part")
                var received = 0L
                connection.inputStream.use { input ->
                    FileOutputStream(temporary).use { output ->
                        val buffer = ByteArray(16384)
                        while (true) {
                            val read = input.read(buffer)
                            if (read <= 0) break
                            received += read.toLong()
                            // The loop aborts as soon as the running total exceeds the limit. For
                            // example, with maxBytes 100000, a chunk that takes received to 100016
                            // stops the download before that chunk is written.
                            if (received > maximum) {
                                temporary.delete()
                                promise.resolve(0.0)
                                return@execute
                            }
                            output.write(buffer, 0, read)
                        }
                        output.flush()
                    }
                }

                // Rejects bodies under MIN_IMAGE_BYTES, and bodies whose leading bytes match none
                // of the signatures in looksLikeImage. An HTML page served with status 200 is
                // therefore not cached.
                if (received < MIN_IMAGE_BYTES || !looksLikeImage(temporary)) {
                    temporary.delete()
                    promise.resolve(0.0)
                    return@execute
                }
                // renameTo is not relied on to replace an existing file, so the old copy is
                // removed first.
                if (target.exists()) target.delete()
                if (!temporary.renameTo(target)) {
                    temporary.delete()
                    promise.resolve(0.0)
                    return@execute
                }
                promise.resolve(target.length().toDouble())
            } catch (_: Exception) {
                promise.resolve(0.0)
            } finally {
                // Removes any .part file left behind by an exception. It also clears downloadBusy
                // on every exit, so the next store can run.
                if (temporary?.exists() == true && temporary.name.endsWith(".part")) temporary.delete()
                connection?.disconnect()
                downloadBusy.set(false)
            }
        }
    }

    @ReactMethod
    fun prepareNotificationAvatar(fileName: String, url: String, maxBytes: Double, promise: Promise) {
        // Unlike store, maxBytes is compared as a double here and there is no single-download
        // flag, so several prepare calls can queue one after another.
        if (!isSafeFileName(fileName) || maxBytes <= 0.0) {
            promise.resolve(null)
            return
        }
        cacheExecutor.execute {
            var connection: HttpURLConnection? = null
            var temporary: File? = null
            try {
                val requestUrl = URL(url)
                if (requestUrl.protocol != "http" && requestUrl.protocol != "https") {
                    promise.resolve(null)
                    return@execute
                }
                val directory = notificationAvatarDirectory()
                val target = File(directory, fileName.removeSuffix(".img") + ".png")
                // Reuses an existing avatar that has at least MIN_IMAGE_BYTES and is no older than
                // NOTIFICATION_MAX_AGE_MS. In that case no download happens and no pruning runs.
                if (
                    target.isFile &&
                    target.length() >= MIN_IMAGE_BYTES &&
                    System.currentTimeMillis() - target.lastModified() <= NOTIFICATION_MAX_AGE_MS
                ) {
                    promise.resolve(Uri.fromFile(target).toString())
                    return@execute
                }

                connection = requestUrl.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.instanceFollowRedirects = true
                connection.connectTimeout = NOTIFICATION_CONNECT_TIMEOUT_MS
                connection.readTimeout = NOTIFICATION_READ_TIMEOUT_MS
                connection.setRequestProperty("Accept", ACCEPT_HEADER)
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    promise.resolve(null)
                    return@execute
                }
                // The effective limit is the smaller of the caller's value and
                // MAX_NOTIFICATION_SOURCE_BYTES. For example, maxBytes 5,000,000 still caps the
                // download at 1,200,000 bytes.
                val maximum = minOf(maxBytes.toLong(), MAX_NOTIFICATION_SOURCE_BYTES)
                if (connection.contentLengthLong > maximum) {
                    promise.resolve(null)
                    return@execute
                }

                // The body is buffered in memory because BitmapFactory decodes it twice, first for
                // bounds and then for pixels.
                val sourceBytes = ByteArrayOutputStream()
                var received = 0L
                connection.inputStream.use { input ->
                    val buffer = ByteArray(16384)
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        received += read.toLong()
                        if (received > maximum) {
                            promise.resolve(null)
                            return@execute
                        }
                        sourceBytes.write(buffer, 0, read)
                    }
                }
                val encoded = sourceBytes.toByteArray()
                // inJustDecodeBounds reads only the dimensions without allocating pixels.
                // Undecodable data leaves outWidth and outHeight at -1, which the check below
                // rejects.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(encoded, 0, encoded.size, bounds)
                // Both sides must be positive and at most 8192, and their product at most
                // 32,000,000. For example, 8192 by 4096 gives 33,554,432 pixels and is refused
                // even though each side is in range.
                if (
                    bounds.outWidth <= 0 ||
                    bounds.outHeight <= 0 ||
                    bounds.outWidth > MAX_NOTIFICATION_SOURCE_DIMENSION ||
                    bounds.outHeight > MAX_NOTIFICATION_SOURCE_DIMENSION ||
                    bounds.outWidth.toLong() * bounds.outHeight > MAX_NOTIFICATION_SOURCE_PIXELS
                ) {
                    promise.resolve(null)
                    return@execute
                }
                // Doubles the sample size until the longer side divided by it is at most 512. For
                // 2000 by 1500 the size goes 1, 2, 4 and stops at 4, since 2000 / 4 = 500, so
                // roughly 500 by 375 pixels are decoded.
                var sampleSize = 1
                while (
                    maxOf(bounds.outWidth, bounds.outHeight) / sampleSize >
                    NOTIFICATION_DECODE_PIXELS
                ) {
                    sampleSize *= 2
                }
                val decodeOptions = BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
                // A null decode or a zero-sized bitmap resolves null.
                val source =
                    BitmapFactory.decodeByteArray(encoded, 0, encoded.size, decodeOptions)
                        ?.takeIf { it.width > 0 && it.height > 0 }
                        ?: run {
                            promise.resolve(null)
                            return@execute
                        }
                val avatar = buildNotificationAvatar(source)
                // buildNotificationAvatar always creates a new bitmap, so the decoded source is
                // freed here once it has been drawn.
                if (avatar != source) source.recycle()
                temporary = File(directory, target.name + ".part")
                // PNG keeps the transparent corners outside the circle. The quality value 100 is
                // ignored for this lossless format.
                val written = FileOutputStream(temporary).use { output ->
                    val ok = avatar.compress(Bitmap.CompressFormat.PNG, 100, output)
                    output.flush()
                    ok
                }
                avatar.recycle()
                if (!written) {
                    promise.resolve(null)
                    return@execute
                }
                // Follows the same write-then-rename sequence as store, so the final name never
                // shows a half-written PNG.
                if (target.exists()) target.delete()
                if (!temporary.renameTo(target)) {
                    promise.resolve(null)
                    return@execute
                }
                // Pruning runs only after a new avatar has been written, never on a cache hit.
                pruneNotificationAvatars(directory, target)
                promise.resolve(Uri.fromFile(target).toString())
            } catch (_: Exception) {
                promise.resolve(null)
            } finally {
                if (temporary?.exists() == true && temporary.name.endsWith(".part")) temporary.delete()
                connection?.disconnect()
            }
        }
    }

    /**
     * Renders a NOTIFICATION_ICON_PIXELS square holding a centre-cropped circle of the source,
     * with transparent corners.
     */
    private fun buildNotificationAvatar(source: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(
            NOTIFICATION_ICON_PIXELS,
            NOTIFICATION_ICON_PIXELS,
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(output)
        val sourceRect = RectF(0f, 0f, source.width.toFloat(), source.height.toFloat())
        val targetRect = RectF(0f, 0f, NOTIFICATION_ICON_PIXELS.toFloat(), NOTIFICATION_ICON_PIXELS.toFloat())
        val matrix = Matrix()
        // Using the larger ratio makes the scaled image cover the square on both axes, and the
        // excess is cropped. For a 500 by 375 source, scale = max(0.512, 0.6827) = 0.6827, which
        // gives about 341 by 256.
        val scale = maxOf(targetRect.width() / sourceRect.width(), targetRect.height() / sourceRect.height())
        // The translation centres the scaled image. Continuing the example, dx = 128 - 250 *
        // 0.6827 ≈ -42.7 and dy = 128 - 187.5 * 0.6827 = 0, so about 42 pixels are cut from each
        // side horizontally.
        val dx = targetRect.centerX() - sourceRect.centerX() * scale
        val dy = targetRect.centerY() - sourceRect.centerY() * scale
        matrix.setScale(scale, scale)
        matrix.postTranslate(dx, dy)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // The shader maps source pixels through the matrix onto the canvas. Filling a circle of
        // radius 128 with it leaves everything outside the circle transparent.
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            setLocalMatrix(matrix)
        }
        canvas.drawCircle(
            NOTIFICATION_ICON_PIXELS / 2f,
            NOTIFICATION_ICON_PIXELS / 2f,
            NOTIFICATION_ICON_PIXELS / 2f,
            paint,
        )
        return output
    }

    /**
     * Rewrites an already posted notification with the given title, body and avatar, and publishes
     * a matching long-lived conversation shortcut. It resolves true once the notification is
     * re-posted, or false on any failure.
     */
    @ReactMethod
    fun applyNotificationConversationIdentity(
        notificationId: String,
        avatarUri: String,
        entityTitle: String,
        body: String,
        shortcutId: String,
        rtl: Boolean,
        preserveMessagingStyle: Boolean,
        groupConversation: Boolean,
        promise: Promise,
    ) {
        if (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
            notificationId.isBlank() ||
            entityTitle.isBlank() ||
            !avatarUri.startsWith("file://") ||
            !shortcutId.matches(Regex("[A-Za-z0-9_.:-]{1,180}"))
        ) {
            promise.resolve(false)
            return
        }
        cacheExecutor.execute {
            // Each lookup step is wrapped on its own, so both an exception and a null result
            // resolve false and end the task before the next step runs.
            val manager = try {
                reactApplicationContext.getSystemService(NotificationManager::class.java)
            } catch (_: Exception) {
                promise.resolve(false)
                return@execute
            } ?: run {
                promise.resolve(false)
                return@execute
            }
            val posted = try {
                findPostedNotification(manager, notificationId)
            } catch (_: Exception) {
                promise.resolve(false)
                return@execute
            } ?: return@execute promise.resolve(false)
            val avatar = try {
                readPreparedNotificationAvatar(avatarUri)
            } catch (_: Exception) {
                promise.resolve(false)
                return@execute
            } ?: return@execute promise.resolve(false)
            try {
                // Text is truncated before the bidi wrap, so the added direction marks do not
                // count toward the 240 and 8,000 character limits.
                val title = directionalText(entityTitle.take(MAX_NOTIFICATION_TITLE_CHARS), rtl)
                val text = directionalText(body.take(MAX_NOTIFICATION_BODY_CHARS), rtl)
                // The shortcut is pushed before the notification is re-posted carrying the same id
                // through setShortcutId and LocusId.
                publishConversationShortcut(shortcutId, title, avatar)
                // recoverBuilder rebuilds a Builder from the posted Notification, so every field
                // not overridden below keeps its posted value.
                val builder = Notification.Builder.recoverBuilder(
                    reactApplicationContext,
                    posted.notification,
                ).apply {
                    setContentTitle(title)
                    setContentText(text)
                    // No large icon outside the avatar-backed message-style row.
                    setLargeIcon(null as Bitmap?)
                    // Avoid a new alert for an in-place identity refresh.
                    setOnlyAlertOnce(true)
                    // Drop custom views so the standard framework presentation is used.
                    setCustomContentView(null)
                    setCustomBigContentView(null)
                    setCustomHeadsUpContentView(null)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setShortcutId(shortcutId)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        setLocusId(LocusId(shortcutId))
                    }
                    // When preserveMessagingStyle is true, the recovered style is left as posted
                    // and only the title and text change. Otherwise a fresh MessagingStyle holds a
                    // single message from a sender built from the title and avatar and keyed by
                    // shortcutId.
                    if (!preserveMessagingStyle) {
                        // The device user is the style's owner. Its display name depends on rtl
                        // and its key is fixed.
                        val owner = Person.Builder()
                            .setName(if (rtl) "أنت" else "You")
                            .setKey("dorlavan-self")
                            .build()
                        val sender = Person.Builder()
                            .setName(title)
                            .setKey(shortcutId)
                            .setIcon(Icon.createWithBitmap(avatar))
                            .setImportant(true)
                            .build()
                        // The message timestamp is the posted notification's when value if
                        // positive, otherwise the current time. The conversation title is set only
                        // for group conversations.
                        setStyle(
                            Notification.MessagingStyle(owner)
                                .addMessage(
                                    text,
                                    posted.notification.`when`.takeIf { it > 0L } ?: System.currentTimeMillis(),
                                    sender,
                                )
                                .setGroupConversation(groupConversation)
                                .apply { if (groupConversation) setConversationTitle(title) },
                        )
                    }
                }
                // Views are cleared on the built Notification as well as on the builder.
                // FLAG_ONLY_ALERT_ONCE is also set directly on flags, in addition to
                // setOnlyAlertOnce.
                val updated = builder.build().apply {
                    contentView = null
                    bigContentView = null
                    headsUpContentView = null
                    // Clear the large icon together with its extras.
                    largeIcon = null
                    extras?.remove("android.largeIcon")
                    extras?.remove("android.largeIcon.big")
                    flags = flags or Notification.FLAG_ONLY_ALERT_ONCE
                }
                // Posting with the original tag and id replaces the existing notification instead
                // of adding a second one.
                manager.notify(posted.tag, posted.id, updated)
                promise.resolve(true)
            } catch (_: Exception) {
                promise.resolve(false)
            } finally {
                // The decoded avatar is recycled on every path after the try, including after
                // notify has run.
                avatar.recycle()
            }
        }
    }

    // Retry briefly in case the notification has not been posted yet.
    private fun findPostedNotification(
        manager: NotificationManager,
        notificationId: String,
    ): StatusBarNotification? {
        // Makes up to NOTIFICATION_LOOKUP_ATTEMPTS scans with a sleep between them but none after
        // the last. A miss therefore blocks the executor for at least 3 * 40 = 120 ms. Each scan
        // first looks for the id string inside the NOTIFEE_NOTIFICATION_EXTRA bundle.
        repeat(NOTIFICATION_LOOKUP_ATTEMPTS) { attempt ->
            val active = manager.activeNotifications
            active.firstOrNull { posted ->
                posted.notification.extras
                    ?.getBundle(NOTIFEE_NOTIFICATION_EXTRA)
                    ?.getString("id") == notificationId
            }?.let { return it }

            // Fall back to the id hash only for notifications without a Notifee payload.
            active.firstOrNull { posted ->
                posted.id == notificationId.hashCode() &&
                    posted.notification.extras
                        ?.getBundle(NOTIFEE_NOTIFICATION_EXTRA) == null
            }?.let { return it }

            if (attempt + 1 < NOTIFICATION_LOOKUP_ATTEMPTS) {
                SystemClock.sleep(NOTIFICATION_LOOKUP_RETRY_MS)
            }
        }
        return null
    }

    /**
     * getInstance(rtl) sets the context direction, and the heuristic fixes the text's own
     * direction to the same value. unicodeWrap then wraps the string as text in that direction.
     */
    private fun directionalText(value: String, rtl: Boolean): CharSequence {
        val heuristic = if (rtl) TextDirectionHeuristicsCompat.RTL else TextDirectionHeuristicsCompat.LTR
        return BidiFormatter.getInstance(rtl).unicodeWrap(value, heuristic)
    }

    /**
     * Returns silently without publishing if the package has no launch intent. Otherwise the
     * shortcut reopens the launch activity with the id in the notificationShortcutId extra.
     */
    private fun publishConversationShortcut(shortcutId: String, title: CharSequence, avatar: Bitmap) {
        val intent = reactApplicationContext.packageManager
            .getLaunchIntentForPackage(reactApplicationContext.packageName)
            ?.apply {
                action = Intent.ACTION_VIEW
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("notificationShortcutId", shortcutId)
            } ?: return
        // Uses the androidx Person, which ShortcutInfoCompat accepts, rather than the android.app
        // Person used in the notification style.
        val person = androidx.core.app.Person.Builder()
            .setName(title)
            .setKey(shortcutId)
            .setIcon(IconCompat.createWithBitmap(avatar))
            .setImportant(true)
            .build()
        // The short label is cut to 40 characters of the bidi-wrapped title, so wrap marks count
        // toward that limit. The LocusIdCompat equals the id given to the notification.
        val shortcut = ShortcutInfoCompat.Builder(reactApplicationContext, shortcutId)
            .setShortLabel(title.take(MAX_SHORTCUT_LABEL_CHARS))
            .setLongLived(true)
            .setPerson(person)
            .setIcon(IconCompat.createWithBitmap(avatar))
            .setIntent(intent)
            .setLocusId(LocusIdCompat(shortcutId))
            .build()
        // Adds the shortcut, or updates the existing one with the same id.
        ShortcutManagerCompat.pushDynamicShortcut(reactApplicationContext, shortcut)
    }

    /**
     * Canonicalising both paths resolves '..' segments and symlinks, so only a regular file
     * directly inside the avatar directory is decoded. Any other path gives null, as does a file
     * BitmapFactory cannot decode.
     */
    private fun readPreparedNotificationAvatar(uriText: String): Bitmap? {
        val uri = Uri.parse(uriText)
        if (uri.scheme != "file") return null
        val path = uri.path ?: return null
        val directory = notificationAvatarDirectory().canonicalFile
        val file = File(path).canonicalFile
        if (file.parentFile != directory || !file.isFile) return null
        return BitmapFactory.decodeFile(file.absolutePath)
    }

    /**
     * keep is filtered out before sorting, so it always survives. Of the other files, sorted
     * newest first, the first 79 stay, giving at most 80 PNGs including keep. For example, with
     * 100 other files the 21 oldest are deleted.
     */
    private fun pruneNotificationAvatars(directory: File, keep: File) {
        val oldFiles = directory.listFiles()
            .orEmpty()
            .filter { it.isFile && it.extension == "png" && it != keep }
            .sortedByDescending { it.lastModified() }
        oldFiles.drop(NOTIFICATION_MAX_AVATARS - 1).forEach { it.delete() }
        // Any file older than NOTIFICATION_MAX_AGE_MS is then deleted as well, whatever the count.
        val expired = System.currentTimeMillis() - NOTIFICATION_MAX_AGE_MS
        oldFiles.filter { it.lastModified() < expired }.forEach { it.delete() }
    }

    /**
     * Resolves true when the file is gone afterwards, including when it never existed. An invalid
     * name resolves false without touching the disk.
     */
    @ReactMethod
    fun remove(fileName: String, promise: Promise) {
        if (!isSafeFileName(fileName)) {
            promise.resolve(false)
            return
        }
        cacheExecutor.execute {
            try {
                val file = File(cacheDirectory(), fileName)
                promise.resolve(!file.exists() || file.delete())
            } catch (_: Exception) {
                promise.resolve(false)
            }
        }
    }

    /**
     * shutdown lets tasks already queued finish, but any later execute call throws
     * RejectedExecutionException.
     */
    override fun invalidate() {
        cacheExecutor.shutdown()
        super.invalidate()
    }

    /**
     * Compares the file's first bytes with three fixed signatures, held in the jpeg, png and webp
     * flags. Reading fewer than 4 bytes, or a read error, gives false.
     */
    private fun looksLikeImage(file: File): Boolean {
        return try {
            val header = ByteArray(12)
            val count = FileInputStream(file).use { it.read(header) }
            if (count < 4) return false
            val jpeg = header[0] == 0xFF.toByte() && header[1] == 0xD8.toByte()
            // A single read may return fewer than 12 bytes, so the png and webp tests each require
            // a minimum count before they are trusted.
            val png = count >= 8 &&
                header[0] == 0x89.toByte() &&
                header[1] == 0x50.toByte() &&
                header[2] == 0x4E.toByte() &&
                header[3] == 0x47.toByte()
            val webp = count >= 12 &&
                header[0] == 0x52.toByte() &&
                header[1] == 0x49.toByte() &&
                header[2] == 0x46.toByte() &&
                header[3] == 0x46.toByte() &&
                header[8] == 0x57.toByte() &&
                header[9] == 0x45.toByte() &&
                header[10] == 0x42.toByte() &&
                header[11] == 0x50.toByte()
            jpeg || png || webp
        } catch (_: Exception) {
            false
        }
    }

    private companion object {
        const val DIRECTORY_NAME = "identity-images"
        const val NOTIFICATION_DIRECTORY_NAME = "notification-avatars"
        const val ACCEPT_HEADER = "image/*"
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 25_000
        /**
         * These shorter timeouts bound how long prepareNotificationAvatar can hold the single
         * executor thread on a stalled server.
         */
        const val NOTIFICATION_CONNECT_TIMEOUT_MS = 4_000
        const val NOTIFICATION_READ_TIMEOUT_MS = 6_000
        /**
         * Smallest body store accepts, and smallest avatar file prepareNotificationAvatar reuses
         * from disk.
         */
        const val MIN_IMAGE_BYTES = 64L
        // Cap downloads and decoded dimensions before BitmapFactory allocates pixel memory.
        const val MAX_NOTIFICATION_SOURCE_BYTES = 1_200_000L
        const val MAX_NOTIFICATION_SOURCE_DIMENSION = 8_192
        const val MAX_NOTIFICATION_SOURCE_PIXELS = 32_000_000L
        const val NOTIFICATION_DECODE_PIXELS = 512
        // Side length of the circular avatar bitmap.
        const val NOTIFICATION_ICON_PIXELS = 256
        const val NOTIFICATION_LOOKUP_ATTEMPTS = 4
        const val NOTIFICATION_LOOKUP_RETRY_MS = 40L
        const val NOTIFICATION_MAX_AVATARS = 80
        /**
         * 30 days in milliseconds: 30 * 86,400,000 = 2,592,000,000. Used both for avatar reuse and
         * for pruning.
         */
        const val NOTIFICATION_MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000
        const val NOTIFEE_NOTIFICATION_EXTRA = "notifee.notification"
        const val MAX_NOTIFICATION_TITLE_CHARS = 240
        const val MAX_NOTIFICATION_BODY_CHARS = 8_000
        const val MAX_SHORTCUT_LABEL_CHARS = 40
    }
}
