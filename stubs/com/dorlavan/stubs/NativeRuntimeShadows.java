/*
 * Stand-in for React Native's native runtime (libreactnativejni, SoLoader's libraries and the
 * JavaScript instance), which cannot load on the JVM. These Robolectric shadows, listed in
 * src/test/resources/robolectric.properties, serve the tests and the runner alike:
 * SoLoader loads nothing and sets React Native's feature flags to their defaults, the native
 * maps and arrays keep their entries in Java collections, and no JavaScript instance is created.
 */
package com.dorlavan.stubs;

import android.content.Context;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.soloader.SoLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Robolectric shadows that run React Native's native classes on the JVM: the map and array shadows
 * keep entries in Java collections, and typeOf reports a value's type by its Java class, reporting
 * anything that is not null, Boolean, Double, String or a native map as an array.
 */
public final class NativeRuntimeShadows {
  private NativeRuntimeShadows() {}

  static ReadableType typeOf(Object value) {
    if (value == null) return ReadableType.Null;
    if (value instanceof Boolean) return ReadableType.Boolean;
    if (value instanceof Double) return ReadableType.Number;
    if (value instanceof String) return ReadableType.String;
    if (value instanceof ReadableNativeMap) return ReadableType.Map;
    return ReadableType.Array;
  }

  @Implements(value = SoLoader.class, isInAndroidSdk = false)
  public static class ShadowSoLoader {
    @Implementation
    public static void init(Context context, boolean nativeExopackage) {
      // The native side would hand over React Native's feature flags; here they are the defaults.
      ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
    }

    /**
     * Unlike SoLoader, which loads the named native library, this reports success without loading
     * anything.
     */
    @Implementation
    public static boolean loadLibrary(String name) {
      return true;
    }
  }

  @Implements(value = ReactBridge.class, isInAndroidSdk = false)
  public static class ShadowReactBridge {
    /**
     * An empty body, where React Native's staticInit loads its native library.
     */
    @Implementation
    public static void staticInit() {}
  }

  /** No JavaScript instance is created: ReactBridgeStandIn gives the modules their context. */
  @Implements(value = ReactInstanceManager.class, isInAndroidSdk = false)
  public static class ShadowReactInstanceManager {
    /**
     * An empty body, so no React context is ever created or handed to listeners, unlike React
     * Native, which builds one on a background thread.
     */
    @Implementation
    protected void createReactContextInBackground() {}
  }

  @Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
  public static class ShadowReadableNativeMap {
    final Map<String, Object> entries = new LinkedHashMap<>();

    @Implementation
    protected String[] importKeys() {
      return entries.keySet().toArray(new String[0]);
    }

    @Implementation
    protected Object[] importValues() {
      return entries.values().toArray();
    }

    @Implementation
    protected Object[] importTypes() {
      return entries.values().stream().map(NativeRuntimeShadows::typeOf).toArray();
    }
  }

  @Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
  public static class ShadowWritableNativeMap extends ShadowReadableNativeMap {
    @Implementation
    protected void putBoolean(String key, boolean value) {
      entries.put(key, value);
    }

    @Implementation
    protected void putDouble(String key, double value) {
      entries.put(key, value);
    }

    @Implementation
    protected void putInt(String key, int value) {
      entries.put(key, (double) value);
    }

    @Implementation
    protected void putLong(String key, long value) {
      entries.put(key, (double) value);
    }

    @Implementation
    protected void putNull(String key) {
      entries.put(key, null);
    }

    @Implementation
    protected void putString(String key, String value) {
      entries.put(key, value);
    }

    @Implementation
    protected void putNativeMap(String key, ReadableNativeMap value) {
      entries.put(key, value);
    }

    @Implementation
    protected void putNativeArray(String key, ReadableNativeArray value) {
      entries.put(key, value);
    }

    @Implementation
    protected void mergeNativeMap(ReadableNativeMap source) {
      entries.putAll(((ShadowReadableNativeMap) Shadow.extract(source)).entries);
    }
  }

  @Implements(value = ReadableNativeArray.class, isInAndroidSdk = false)
  public static class ShadowReadableNativeArray {
    final List<Object> items = new ArrayList<>();

    @Implementation
    protected Object[] importArray() {
      return items.toArray();
    }

    @Implementation
    protected Object[] importTypeArray() {
      return items.stream().map(NativeRuntimeShadows::typeOf).toArray();
    }
  }

  @Implements(value = WritableNativeArray.class, isInAndroidSdk = false)
  public static class ShadowWritableNativeArray extends ShadowReadableNativeArray {
    @Implementation
    protected void pushNull() {
      items.add(null);
    }

    @Implementation
    protected void pushBoolean(boolean value) {
      items.add(value);
    }

    @Implementation
    protected void pushDouble(double value) {
      items.add(value);
    }

    @Implementation
    protected void pushInt(int value) {
      items.add((double) value);
    }

    @Implementation
    protected void pushLong(long value) {
      items.add((double) value);
    }

    @Implementation
    protected void pushString(String value) {
      items.add(value);
    }

    @Implementation
    protected void pushNativeArray(ReadableNativeArray value) {
      items.add(value);
    }

    @Implementation
    protected void pushNativeMap(ReadableNativeMap value) {
      items.add(value);
    }
  }
}
