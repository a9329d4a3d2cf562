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

/** Launches MainActivity as Android does and joins the modules to it through the bridge stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
  val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication
  val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
  val activity: MainActivity get() = controller.get()
  val bridge by lazy { ReactBridgeStandIn(app, activity) }

  /** The media server stand-in, serving the files of [served] at /files/. */
  val served: File by lazy { createTempDirectory().toFile() }
  private val serverLazy = lazy { MediaServer(served).start() }
  val server by serverLazy

  @After
  fun stopServer() {
    if (serverLazy.isInitialized()) server.stop()
  }

  fun call(module: String, method: String, vararg args: Any?) = bridge.call(module, method, args.toList())

  fun events(name: String) = synchronized(bridge.events) { bridge.events.filter { it.first == name }.map { it.second as Map<*, *> } }

  fun fetch(url: String): ByteArray = URL(url).readBytes()
}
