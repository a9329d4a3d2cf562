/*
 * Stand-in for React Native's JavaScript side of the bridge, which cannot run on the JVM.
 * It creates the bridge context for the application with a CatalystInstance stand-in (real
 * React Native queue threads; RCTDeviceEventEmitter records each event), takes the modules and
 * view managers from MainApplication's own package list, and calls @ReactMethods as the
 * JavaScript would, supplying Promise and Callback arguments. Used by the runner and the tests.
 */
package com.dorlavan.stubs

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.dorlavan.app.MainApplication
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.ViewManagerOnDemandReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.queue.QueueThreadExceptionHandler
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import java.lang.reflect.Proxy
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ReactBridgeStandIn(val application: MainApplication, activity: Activity?) {
  /** What a Promise or the last Callback of a call answered. */
  class Answer {
    var name = ""
    var waits = false
    var settled = false
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    val callbacks = mutableListOf<List<Any?>>()
  }

  val events = mutableListOf<Pair<String, Any?>>()
  var onEvent: (String, Any?) -> Unit = { _, _ -> }
  val context = BridgeReactContext(application)
  val packages: List<ReactPackage>
  private val modules = LinkedHashMap<String, NativeModule>()
  private var nextTag = 11
  val viewManagers: Map<String, ViewManager<*, *>>

  init {
    val queues =
      ReactQueueConfigurationImpl.create(
        ReactQueueConfigurationSpec.createDefault(),
        QueueThreadExceptionHandler { throw it },
      )
    // Apart from the methods named here, every CatalystInstance call on this proxy does nothing
    // and gives false, zero or null, and hasRunJSBundle is always true though no bundle ran.
    context.initializeWithInstance(
      Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CatalystInstance::class.java)) { _, method, args ->
        when (method.name) {
          "getReactQueueConfiguration" -> queues
          "getJSModule" -> jsModule(args[0] as Class<*>)
          "getNativeModule" ->
            if (args[0] is String) module(args[0] as String)
            else modules.values.firstOrNull { (args[0] as Class<*>).isInstance(it) }
          "hasNativeModule" -> modules.values.any { (args[0] as Class<*>).isInstance(it) }
          "getNativeModules" -> modules.values
          "hasRunJSBundle" -> true
          else -> defaultOf(method.returnType)
        }
      } as CatalystInstance
    )
    val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
    getPackages.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    packages = getPackages.invoke(application.reactNativeHost) as List<ReactPackage>
    // React Native's own package builds its modules and view managers on demand (module(name),
    // mountView); the app's build theirs at once.
    val appPackages = packages.filter { it !is BaseReactPackage }
    appPackages.forEach { pkg -> pkg.createNativeModules(context).forEach { modules[it.name] = it } }
    modules.values.forEach { it.initialize() }
    viewManagers = appPackages.flatMap { it.createViewManagers(context) }.associateBy { it.name }
    if (activity != null) context.onHostResume(activity)
    // As React Native's host resume, pause and destroy do, the context joins each activity as it
    // resumes and leaves it as it pauses or is destroyed (as AppRestart.restart's recreate does).
    application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      override fun onActivityResumed(activity: Activity) = context.onHostResume(activity)
      override fun onActivityPaused(activity: Activity) = context.onHostPause()
      override fun onActivityDestroyed(activity: Activity) {
        if (context.currentActivity == activity) context.onHostDestroy()
      }
      override fun onActivityCreated(activity: Activity, state: Bundle?) {}
      override fun onActivityStarted(activity: Activity) {}
      override fun onActivityStopped(activity: Activity) {}
      override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
    })
  }

  fun module(name: String): NativeModule? =
    modules[name] ?: packages.filterIsInstance<BaseReactPackage>().firstNotNullOfOrNull { pkg ->
      pkg.getModule(name, context)?.also { modules[name] = it }
    }

  /**
   * Creates a view through its view manager, sets its props through the @ReactProp setters and
   * adds it to the activity's content view at the frame (left, top, width, height) in pixels.
   */
  fun mountView(name: String, props: Map<String, Any?>, frame: List<Int>, activity: Activity): View {
    @Suppress("UNCHECKED_CAST")
    val manager = (viewManagers[name] ?: packages.filterIsInstance<ViewManagerOnDemandReactPackage>()
      .firstNotNullOfOrNull { it.createViewManager(context, name) }) as? ViewManager<View, *>
      ?: throw IllegalArgumentException("no view $name")
    val view = manager.createView(nextTag++, ThemedReactContext(context, activity), null, null, JSResponderHandler())
    manager.updateProperties(view, ReactStylesDiffMap(Arguments.makeNativeMap(props)))
    val params = FrameLayout.LayoutParams(frame[2], frame[3]).apply { leftMargin = frame[0]; topMargin = frame[1] }
    activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(view, params)
    return view
  }

  /** Calls Module.method as the JavaScript would and waits, idling the main looper, for its answer. */
  fun call(moduleName: String, methodName: String, args: List<Any?>, timeoutMs: Long = 60_000): Answer =
    await(start(moduleName, methodName, args), timeoutMs)

  /** Calls Module.method without waiting; await gives its answer. */
  fun start(moduleName: String, methodName: String, args: List<Any?>): Answer {
    val module = module(moduleName) ?: throw IllegalArgumentException("no module $moduleName")
    if (methodName == "getConstants") return Answer().apply { value = plain((module as BaseJavaModule).constants); settled = true }
    val method = module.javaClass.methods.firstOrNull {
      it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java)
    } ?: throw IllegalArgumentException("no method $moduleName.$methodName")
    val answer = Answer().apply { name = "$moduleName.$methodName" }
    // Too few arguments become null and extra ones are dropped, whereas React Native's method
    // wrapper refuses a call whose argument count differs from the method's.
    val values = args.iterator()
    val types = method.parameterTypes
    val lastCallback = types.lastIndexOf(Callback::class.java)
    answer.waits = types.contains(Promise::class.java) || lastCallback >= 0
    val parameters = types.mapIndexed { index, type ->
      when (type) {
        Promise::class.java ->
          PromiseImpl(
            { result -> synchronized(answer) { answer.value = plain(result.firstOrNull()); answer.settled = true } },
            { error ->
              val map = error[0] as ReadableMap
              synchronized(answer) {
                answer.errorCode = map.getString("code")
                answer.errorMessage = map.getString("message")
                answer.settled = true
              }
            },
          )
        // Each invocation is recorded, however many there are, whereas React Native's callback
        // throws when native code invokes it a second time.
        Callback::class.java -> Callback { result ->
          synchronized(answer) {
            answer.callbacks += result.map { plain(it) }
            if (index == lastCallback) answer.settled = true
          }
        }
        else -> convert(if (values.hasNext()) values.next() else null, type)
      }
    }
    // The method runs on the calling thread, not on the native-modules queue thread where React
    // Native's bridge calls it.
    method.invoke(module, *parameters.toTypedArray())
    return answer
  }

  fun await(answer: Answer, timeoutMs: Long = 60_000): Answer {
    val deadline = System.currentTimeMillis() + timeoutMs
    do {
      // The main looper's clock moves on too, so delayed posts (polls, timeouts) come due.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      if (synchronized(answer) { answer.settled }) break
      Thread.sleep(5)
    } while (answer.waits && System.currentTimeMillis() < deadline)
    if (answer.waits && !answer.settled) {
      throw IllegalStateException("${answer.name} did not answer within $timeoutMs ms")
    }
    return answer
  }

  /**
   * Only emit is handled, by recording the event; it never reaches JavaScript, and every other
   * call on a JavaScript module just returns a default value.
   */
  private fun jsModule(type: Class<*>): Any =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(type)) { _, method, args ->
      if (method.name == "emit") {
        val name = args[0] as String
        val data = plain(args.getOrNull(1))
        synchronized(events) { events += name to data }
        onEvent(name, data)
      }
      defaultOf(method.returnType)
    }

  companion object {
    /** Installs an app whose activities (one or more) take text/plain ACTION_SEND. */
    fun installShareApp(packageName: String, label: String, activities: Int = 1) {
      val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
      // A package already installed (this app, say) only gains the activities.
      val installed = runCatching { RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, 0) }
      if (installed.isFailure) packageManager.installPackage(
        PackageInfo().apply {
          this.packageName = packageName
          applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
          }
        }
      )
      repeat(activities) { index ->
        val activity = ComponentName(packageName, "$packageName.ShareActivity$index")
        packageManager.addActivityIfNotPresent(activity)
        packageManager.addIntentFilterForActivity(
          activity,
          IntentFilter(Intent.ACTION_SEND).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("text/plain")
          },
        )
      }
    }

    /**
     * Posts a notification as the app's notification library does: its extras hold a bundle
     * "notifee.notification" with the string "id", and it is posted under that id's hash.
     */
    fun postNotification(id: String, title: String, text: String, tag: String? = null) {
      val context = RuntimeEnvironment.getApplication()
      val manager = context.getSystemService(NotificationManager::class.java)!!
      manager.createNotificationChannel(NotificationChannel("default", "Default", NotificationManager.IMPORTANCE_DEFAULT))
      val notification = Notification.Builder(context, "default")
        .setSmallIcon(android.R.drawable.sym_def_app_icon)
        .setContentTitle(title)
        .setContentText(text)
        .addExtras(Bundle().apply { putBundle("notifee.notification", Bundle().apply { putString("id", id) }) })
        .build()
      manager.notify(tag, id.hashCode(), notification)
    }

    fun defaultOf(type: Class<*>): Any? =
      when (type) {
        java.lang.Boolean.TYPE -> false
        Integer.TYPE -> 0
        java.lang.Long.TYPE -> 0L
        java.lang.Double.TYPE -> 0.0
        java.lang.Float.TYPE -> 0f
        else -> null
      }

    /** A JSON-like value (Map, List, Number, String, Boolean, null) as the given parameter type. */
    @Suppress("UNCHECKED_CAST")
    fun convert(value: Any?, type: Class<*>): Any? =
      when (type) {
        Integer.TYPE, Integer::class.java -> (value as Number?)?.toInt()
        java.lang.Double.TYPE, java.lang.Double::class.java -> (value as Number?)?.toDouble()
        java.lang.Float.TYPE, java.lang.Float::class.java -> (value as Number?)?.toFloat()
        java.lang.Long.TYPE, java.lang.Long::class.java -> (value as Number?)?.toLong()
        ReadableMap::class.java -> (value as Map<String, Any?>?)?.let { Arguments.makeNativeMap(it) }
        ReadableArray::class.java -> (value as List<Any?>?)?.let { Arguments.makeNativeArray(it) }
        else -> value
      }

    /** Bridge values (native maps and arrays, whole doubles) as plain Kotlin values. */
    fun plain(value: Any?): Any? =
      when (value) {
        is ReadableMap -> value.toHashMap().mapValues { plain(it.value) }
        is ReadableArray -> value.toArrayList().map { plain(it) }
        is Map<*, *> -> value.mapValues { plain(it.value) }
        is List<*> -> value.map { plain(it) }
        is Double -> if (value % 1.0 == 0.0 && Math.abs(value) < 1e15) value.toLong() else value
        else -> value
      }

    fun toJson(value: Any?): String = (JSONObject.wrap(plain(value))?.toString() ?: "null").replace("\\/", "/")

    fun fromJson(text: String): Any? = unwrap(JSONArray("[$text]").get(0))

    private fun unwrap(value: Any?): Any? =
      when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { unwrap(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { unwrap(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
      }
  }
}
