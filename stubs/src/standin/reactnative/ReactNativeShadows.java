/*
 * Stand-in for React Native's native side (see README.md): Robolectric shadows that let React
 * Native 0.70's own Java run on the JVM. No native library is loaded, the maps and arrays that
 * cross the bridge keep their contents in Java, Yoga hands out node handles, and the React
 * context is built around JsBridge, which records every call into JavaScript.
 */
package standin.reactnative;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JavaScriptExecutor;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.ChoreographerCompat;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.soloader.SoLoader;
import com.facebook.yoga.YogaNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class ReactNativeShadows {

    @Implements(SoLoader.class)
    public static class ShadowSoLoader {
        @Implementation
        protected static void init(Context context, int flags) {
        }

        @Implementation
        protected static void init(Context context, boolean nativeExopackage) {
        }

        /**
         * Reports success without loading anything, whereas SoLoader loads the named native
         * library; both init methods here do nothing.
         */
        @Implementation
        protected static boolean loadLibrary(String name) {
            return true;
        }
    }

    @Implements(YogaNative.class)
    public static class ShadowYogaNative {
        /**
         * Config and node handles are just increasing counters with no native object behind them,
         * whereas Yoga's JNI allocates native config and node objects.
         */
        private static final AtomicLong handles = new AtomicLong();

        @Implementation
        protected static long jni_YGConfigNewJNI() {
            return handles.incrementAndGet();
        }

        @Implementation
        protected static long jni_YGNodeNewJNI() {
            return handles.incrementAndGet();
        }

        @Implementation
        protected static long jni_YGNodeNewWithConfigJNI(long config) {
            return handles.incrementAndGet();
        }

        @Implementation
        protected static long jni_YGNodeCloneJNI(long node) {
            return handles.incrementAndGet();
        }
    }

    /**
     * Builds the React context as ReactInstanceManager does, with JsBridge in place of the native
     * CatalystInstance, and asks the bundle loader to load its bundle.
     */
    @Implements(ReactInstanceManager.class)
    public static class ShadowReactInstanceManager {
        @RealObject
        private ReactInstanceManager manager;

        /**
         * The jsExecutor argument is ignored here, whereas React Native's manager hands it to the
         * native CatalystInstance it builds.
         */
        @Implementation
        protected ReactApplicationContext createReactContext(JavaScriptExecutor jsExecutor, JSBundleLoader jsBundleLoader) {
            // React Native's frame callbacks post the next one every frame: frames wait for the
            // clock that JsBridge.pump advances, instead of advancing it themselves for ever.
            ShadowChoreographer.setPaused(true);
            // Robolectric gives each test a new main thread Choreographer, so React Native's
            // singletons over it start again too, as in a new process.
            ReflectionHelpers.setStaticField(ChoreographerCompat.class, "sInstance", null);
            ReflectionHelpers.setStaticField(ReactChoreographer.class, "sInstance", null);
            ReactChoreographer.initialize();
            Context applicationContext = ReflectionHelpers.getField(manager, "mApplicationContext");
            List<ReactPackage> packages = ReflectionHelpers.getField(manager, "mPackages");
            ReactApplicationContext reactContext = new ReactApplicationContext(applicationContext);
            reactContext.setJSExceptionHandler(ReflectionHelpers.getField(manager, "mDevSupportManager"));
            NativeModuleRegistry registry = ReflectionHelpers.callInstanceMethod(manager, "processPackages",
                    ClassParameter.from(ReactApplicationContext.class, reactContext),
                    ClassParameter.from(List.class, packages),
                    ClassParameter.from(boolean.class, false));
            JsBridge bridge = new JsBridge(registry);
            reactContext.initializeWithInstance(bridge.instance);
            jsBundleLoader.loadScript(bridge.instance);
            return reactContext;
        }
    }

    /** Keys, values and types of a map, values as the bridge holds them (numbers as Double). */
    @Implements(NativeMap.class)
    public static class ShadowNativeMap {
        final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        final LinkedHashMap<String, ReadableType> types = new LinkedHashMap<>();

        @Implementation
        public String toString() {
            return JsBridge.toJson(values);
        }
    }

    @Implements(ReadableNativeMap.class)
    public static class ShadowReadableNativeMap extends ShadowNativeMap {
        @Implementation
        protected String[] importKeys() {
            return values.keySet().toArray(new String[0]);
        }

        @Implementation
        protected Object[] importValues() {
            return values.values().toArray();
        }

        @Implementation
        protected Object[] importTypes() {
            return types.values().toArray();
        }
    }

    @Implements(WritableNativeMap.class)
    public static class ShadowWritableNativeMap extends ShadowReadableNativeMap {
        @RealObject
        private WritableNativeMap map;

        private void put(String key, Object value, ReadableType type) {
            values.put(key, value);
            types.put(key, value == null ? ReadableType.Null : type);
            // what ReadableNativeMap has read so far is stale now
            ReflectionHelpers.setField(ReadableNativeMap.class, map, "mKeys", null);
            ReflectionHelpers.setField(ReadableNativeMap.class, map, "mLocalMap", null);
            ReflectionHelpers.setField(ReadableNativeMap.class, map, "mLocalTypeMap", null);
        }

        @Implementation
        protected void putBoolean(String key, boolean value) {
            put(key, value, ReadableType.Boolean);
        }

        @Implementation
        protected void putDouble(String key, double value) {
            put(key, value, ReadableType.Number);
        }

        @Implementation
        protected void putInt(String key, int value) {
            put(key, (double) value, ReadableType.Number);
        }

        @Implementation
        protected void putNull(String key) {
            put(key, null, ReadableType.Null);
        }

        @Implementation
        protected void putString(String key, String value) {
            put(key, value, ReadableType.String);
        }

        @Implementation
        protected void putNativeMap(String key, ReadableNativeMap value) {
            put(key, value, ReadableType.Map);
        }

        @Implementation
        protected void putNativeArray(String key, ReadableNativeArray value) {
            put(key, value, ReadableType.Array);
        }

        @Implementation
        protected void mergeNativeMap(ReadableNativeMap source) {
            ShadowNativeMap from = org.robolectric.shadow.api.Shadow.extract(source);
            for (String key : new ArrayList<>(from.values.keySet())) {
                put(key, from.values.get(key), from.types.get(key));
            }
        }
    }

    @Implements(NativeArray.class)
    public static class ShadowNativeArray {
        final List<Object> values = new ArrayList<>();
        final List<ReadableType> types = new ArrayList<>();

        @Implementation
        public String toString() {
            return JsBridge.toJson(values);
        }
    }

    @Implements(ReadableNativeArray.class)
    public static class ShadowReadableNativeArray extends ShadowNativeArray {
        @Implementation
        protected Object[] importArray() {
            return values.toArray();
        }

        @Implementation
        protected Object[] importTypeArray() {
            return types.toArray();
        }
    }

    @Implements(WritableNativeArray.class)
    public static class ShadowWritableNativeArray extends ShadowReadableNativeArray {
        @RealObject
        private WritableNativeArray array;

        private void push(Object value, ReadableType type) {
            values.add(value);
            types.add(value == null ? ReadableType.Null : type);
            ReflectionHelpers.setField(ReadableNativeArray.class, array, "mLocalArray", null);
            ReflectionHelpers.setField(ReadableNativeArray.class, array, "mLocalTypeArray", null);
        }

        @Implementation
        protected void pushNull() {
            push(null, ReadableType.Null);
        }

        @Implementation
        protected void pushBoolean(boolean value) {
            push(value, ReadableType.Boolean);
        }

        @Implementation
        protected void pushDouble(double value) {
            push(value, ReadableType.Number);
        }

        @Implementation
        protected void pushInt(int value) {
            push((double) value, ReadableType.Number);
        }

        @Implementation
        protected void pushString(String value) {
            push(value, ReadableType.String);
        }

        @Implementation
        protected void pushNativeArray(ReadableNativeArray value) {
            push(value, ReadableType.Array);
        }

        @Implementation
        protected void pushNativeMap(ReadableNativeMap value) {
            push(value, ReadableType.Map);
        }
    }
}
