package com.dorlavan.app

import com.dorlavan.stubs.MediaServer
import com.dorlavan.stubs.ReactBridgeStandIn
import java.io.File
import java.net.URL
import kotlin.io.path.createTempDirectory
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Launches MainActivity as Android does and joins the modules to it through the bridge stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
  val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication
  private val launched = mutableListOf<ActivityController<MainActivity>>()
  /**
   * Lazy so a test can write preferences or files first; the first read of `activity` or `bridge`
   * launches MainActivity.
   */
  val controller by lazy { launch() }
  val activity: MainActivity get() = controller.get()
  /**
   * Touching the bridge reads `activity`, so it also launches the activity if nothing did yet.
   */
  val bridge by lazy { ReactBridgeStandIn(app, activity) }

  init {
    // The uploader's HTTP client is built once, with the trust in force when its module is created.
    MediaServer.trustCertificate()
  }

  /** The media server stand-in, serving the files of [served] at /files/. */
  val served: File by lazy { createTempDirectory().toFile() }
  /**
   * Held as a Lazy so tearDown can stop the server only when a test actually started it.
   */
  private val serverLazy = lazy { MediaServer(served).start() }
  val server by serverLazy

  fun launch(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }

  /** Activities left alive would stay among AppCompat's static night-mode delegates for the next test. */
  @After
  fun tearDown() {
    // Controllers a test already destroyed itself are skipped, since destroying them twice is not
    // allowed.
    launched.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    if (serverLazy.isInitialized()) server.stop()
  }

  fun call(module: String, method: String, vararg args: Any?) = bridge.call(module, method, args.toList())

  /**
   * Locked on the event list because modules may append to it from another thread while the test
   * reads.
   */
  fun events(name: String) = synchronized(bridge.events) { bridge.events.filter { it.first == name }.map { it.second as Map<*, *> } }

  fun fetch(url: String): ByteArray = URL(url).readBytes()
}
