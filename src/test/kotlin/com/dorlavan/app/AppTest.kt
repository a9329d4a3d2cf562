package com.dorlavan.app

import com.dorlavan.stubs.ReactBridgeStandIn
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

  fun call(module: String, method: String, vararg args: Any?) = bridge.call(module, method, args.toList())
}
