/*
 * The start command's runner: a stand-in for the JavaScript side of the app. It launches the app
 * under Robolectric as Android does (MainApplication, then MainActivity), prints its startup
 * facts, and plays the lines of the calls file (-Dcalls=FILE, one JSON object a line) in order.
 * It starts the media server stand-in, serving the calls file's folder (or -Dserve=DIR) at
 * $SERVER/files/ and $SECURE/files/; $CACHE stands for the app's cache directory.
 * Run it with: mvn -q test -Dtest=AppHost -Dcalls=calls.jsonl
 */
package com.dorlavan.stubs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import com.dorlavan.app.LaunchThemeModule
import com.dorlavan.app.MainActivity
import com.dorlavan.app.MainApplication
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppHost {
  private lateinit var controller: ActivityController<MainActivity>
  private lateinit var bridge: ReactBridgeStandIn
  private var logsShown = 0

  @Test
  fun run() {
    val calls = File(System.getProperty("calls") ?: error("give the calls file with -Dcalls=FILE"))
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val server = MediaServer(File(System.getProperty("serve") ?: calls.absoluteFile.parent)).start()
    println("server ${server.http} ${server.https}")
    DeviceVideoCodecs.install()
    launch("start")
    bridge = ReactBridgeStandIn(app, controller.get())
    bridge.onEvent = { name, data -> println("event $name ${ReactBridgeStandIn.toJson(data)}") }
    for (line in calls.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("//") }) {
      val expanded = line.replace("\$SERVER", server.http).replace("\$SECURE", server.https).replace("\$CACHE", app.cacheDir.path)
      @Suppress("UNCHECKED_CAST")
      val step = ReactBridgeStandIn.fromJson(expanded) as Map<String, Any?>
      when {
        "call" in step -> call(step["call"] as String, step["args"] as List<Any?>? ?: emptyList())
        "view" in step -> {
          @Suppress("UNCHECKED_CAST")
          val frame = (step["frame"] as List<Number>).map { it.toInt() }
          @Suppress("UNCHECKED_CAST")
          bridge.mountView(step["view"] as String, step["props"] as Map<String, Any?>? ?: emptyMap(), frame, controller.get())
          idleFrames()
          println("view ${step["view"]} mounted at $frame")
        }
        "screenshot" in step -> screenshot(File(step["screenshot"] as String))
        "relaunch" in step -> {
          controller.pause().stop().destroy()
          launch("relaunch")
        }
        "back" in step -> {
          controller.get().onBackPressed()
          idleFrames()
          println("back finishing=${controller.get().isFinishing}")
        }
        "install" in step -> {
          ReactBridgeStandIn.installShareApp(step["install"] as String, step["label"] as String? ?: step["install"] as String)
          println("installed ${step["install"]}")
        }
        "referrer" in step -> {
          @Suppress("UNCHECKED_CAST")
          val referrer = step["referrer"] as Map<String, Any?>
          PlayInstallReferrerService.install(
            referrer["referrer"] as String,
            (referrer["clickSeconds"] as Number? ?: 0).toLong(),
            (referrer["beginSeconds"] as Number? ?: 0).toLong(),
          )
          println("referrer service installed")
        }
        "video" in step -> {
          val image = BitmapFactory.decodeFile(step["image"] as String) ?: error("cannot decode ${step["image"]}")
          DeviceVideoCodecs.addSource(
            step["video"] as String, image, (step["frames"] as Number).toInt(),
            (step["frameRate"] as Number? ?: 30).toInt(), (step["audioSamples"] as Number? ?: 0).toInt(),
          )
          println("video source ${step["video"]} ${image.width}x${image.height}")
        }
        "notify" in step -> {
          @Suppress("UNCHECKED_CAST")
          val notify = step["notify"] as Map<String, Any?>
          ReactBridgeStandIn.postNotification(notify["id"] as String, notify["title"] as String? ?: "", notify["text"] as String? ?: "", notify["tag"] as String?)
          println("notified ${notify["id"]}")
        }
        else -> error("unknown line: $line")
      }
      showLogs()
    }
    server.stop()
  }

  private fun launch(what: String) {
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    idleFrames()
    val app = RuntimeEnvironment.getApplication()
    println(
      "$what cold=${MainActivity.startupWasCold} elapsedMs=${MainActivity.startupElapsedMs()} " +
        "theme=${LaunchThemeModule.storedThemeMode(app)} nightMode=${AppCompatDelegate.getDefaultNightMode()}"
    )
    showLogs()
  }

  private fun call(target: String, args: List<Any?>) {
    val (module, method) = target.split(".", limit = 2)
    val answer = bridge.call(module, method, args)
    answer.callbacks.dropLast(1).forEach { println("callback $target ${ReactBridgeStandIn.toJson(it)}") }
    when {
      answer.errorCode != null -> println("error $target ${answer.errorCode} ${answer.errorMessage}")
      answer.callbacks.isNotEmpty() -> println("result $target ${ReactBridgeStandIn.toJson(answer.callbacks.last())}")
      else -> println("result $target ${ReactBridgeStandIn.toJson(answer.value)}")
    }
  }

  private fun idleFrames() {
    repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
  }

  private fun screenshot(file: File) {
    idleFrames()
    val decor = controller.get().window.decorView
    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    decor.draw(Canvas(bitmap))
    file.absoluteFile.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screenshot ${file.path} ${bitmap.width}x${bitmap.height}")
  }

  private fun showLogs() {
    val logs = ShadowLog.getLogsForTag(MainActivity.STARTUP_LOG_TAG)
    logs.drop(logsShown).forEach { println("log ${it.tag} ${it.msg}") }
    logsShown = logs.size
  }
}
