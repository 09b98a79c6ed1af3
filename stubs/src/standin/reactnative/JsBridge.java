/*
 * Stand-in for React Native's native bridge (see README.md). It is the CatalystInstance of the
 * React context that ReactNativeShadows builds: native modules come from the real registry, the
 * bundle loader's request is recorded instead of run, and every call into JavaScript (a method of
 * a JavaScriptModule, a callback) is recorded where a test or the example can read or print it.
 * callNativeModule plays the JavaScript side: it calls a module method as the bridge does,
 * through React Native's JavaModuleWrapper, then completes the batch.
 */
package standin.reactnative;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaModuleWrapper;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.module.annotations.ReactModule;

import org.json.JSONArray;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public class JsBridge implements InvocationHandler {

    /** One call into JavaScript: a JavaScriptModule's method, or "callback" with its id. */
    public static class JsCall {
        public final String module;
        public final String method;
        public final List<Object> args;

        JsCall(String module, String method, Object[] args) {
            this.module = module;
            this.method = method;
            this.args = args == null ? Collections.emptyList() : Arrays.asList(args);
        }

        @Override
        public String toString() {
            List<String> shown = new ArrayList<>();
            for (Object arg : args) {
                shown.add(toJson(arg));
            }
            return module + "." + method + "(" + String.join(", ", shown) + ")";
        }
    }

    /** A promise handed to a native module method, as JavaScript holds it. */
    public static class JsPromise {
        final int resolveId = nextCallbackId.incrementAndGet();
        final int rejectId = nextCallbackId.incrementAndGet();

        public boolean settled() {
            return callbacks.containsKey(resolveId) || callbacks.containsKey(rejectId);
        }

        public boolean resolved() {
            return callbacks.containsKey(resolveId);
        }

        /** The value resolved, or the error map rejected, as plain Java (maps, lists, doubles). */
        public Object value() {
            ReadableArray args = callbacks.get(resolved() ? resolveId : rejectId);
            return args == null || args.size() == 0 ? null : args.toArrayList().get(0);
        }

        @Override
        public String toString() {
            return !settled() ? "pending" : (resolved() ? "resolve " : "reject ") + toJson(value());
        }
    }

    public static final List<JsCall> calls = new CopyOnWriteArrayList<>();
    /** The bundle that React Native asked to load: a file path, or an assets:// url. */
    public static volatile String loadedBundle;
    private static final Map<Integer, ReadableArray> callbacks = new ConcurrentHashMap<>();
    private static final AtomicInteger nextCallbackId = new AtomicInteger();

    final NativeModuleRegistry registry;
    final CatalystInstance instance;
    private final ReactQueueConfigurationImpl queues;
    private final Map<Class<?>, Object> jsModules = new ConcurrentHashMap<>();
    private volatile boolean destroyed;
    private Collection<JavaModuleWrapper> javaModules;

    JsBridge(NativeModuleRegistry registry) {
        this.registry = registry;
        this.queues = ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault(), Throwable::printStackTrace);
        this.instance = (CatalystInstance) Proxy.newProxyInstance(CatalystInstance.class.getClassLoader(), new Class<?>[]{CatalystInstance.class}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "getReactQueueConfiguration":
                return queues;
            case "loadScriptFromAssets":
                loadedBundle = (String) args[1];
                return null;
            case "loadScriptFromFile":
                loadedBundle = (String) args[0];
                return null;
            case "getSourceURL":
                return loadedBundle;
            case "hasRunJSBundle":
                // This is true as soon as a load has been requested, because nothing runs here;
                // React Native's instance reports true only after the bundle has actually run.
                return loadedBundle != null;
            case "initialize":
                queues.getNativeModulesQueueThread().runOnQueue(() -> ReflectionHelpers.callInstanceMethod(registry, "notifyJSInstanceInitialized"));
                return null;
            case "destroy":
                destroyed = true;
                queues.getNativeModulesQueueThread().runOnQueue(() -> {
                    ReflectionHelpers.callInstanceMethod(registry, "notifyJSInstanceDestroy");
                    queues.destroy();
                });
                return null;
            case "isDestroyed":
                return destroyed;
            case "getNativeModules":
                return registry.getAllModules();
            case "hasNativeModule":
                return registry.hasModule(moduleName(args[0]));
            case "getNativeModule":
                String name = moduleName(args[0]);
                return registry.hasModule(name) ? registry.getModule(name) : null;
            case "getJSModule":
                return jsModules.computeIfAbsent((Class<?>) args[0], JsBridge::recordingModule);
            case "invokeCallback":
                // The arguments are also kept by callback id, which is how JsPromise sees that it
                // has settled; React Native's instance passes them on to JavaScript instead.
                callbacks.put((Integer) args[0], (ReadableArray) args[1]);
                calls.add(new JsCall("callback", String.valueOf(args[0]), new Object[]{args[1]}));
                return null;
            case "callFunction":
                calls.add(new JsCall((String) args[0], (String) args[1], new Object[]{args[2]}));
                return null;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "JsBridge";
            default:
                // Every other CatalystInstance method does nothing here and returns false or null,
                // whereas React Native's instance does the work.
                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }
    }

    private static String moduleName(Object module) {
        return module instanceof String ? (String) module : ((Class<?>) module).getAnnotation(ReactModule.class).name();
    }

    private static Object recordingModule(Class<?> jsInterface) {
        return Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : jsInterface.getSimpleName();
            }
            calls.add(new JsCall(jsInterface.getSimpleName(), method.getName(), args));
            return null;
        });
    }

    /**
     * Calls a native module method by its JS names with JS values (null, Boolean, Double, String,
     * Map, List), appending a promise where the method takes one, on the native modules thread as
     * the bridge does, then completes the batch. Returns the promise, or null for other methods.
     */
    public static JsPromise callNativeModule(ReactContext context, String module, String method, List<Object> args) {
        JsBridge bridge = (JsBridge) Proxy.getInvocationHandler(context.getCatalystInstance());
        JavaModuleWrapper wrapper = null;
        for (JavaModuleWrapper candidate : bridge.javaModules()) {
            if (candidate.getName().equals(module)) {
                wrapper = candidate;
            }
        }
        if (wrapper == null) {
            throw new IllegalArgumentException("no native module " + module);
        }
        List<JavaModuleWrapper.MethodDescriptor> methods = wrapper.getMethodDescriptors();
        int methodId = -1;
        for (int i = 0; i < methods.size(); i++) {
            if (method.equals(ReflectionHelpers.getField(methods.get(i), "name"))) {
                methodId = i;
            }
        }
        if (methodId < 0) {
            throw new IllegalArgumentException("no method " + module + "." + method);
        }
        List<Object> jsArgs = new ArrayList<>(args);
        JsPromise promise = null;
        if ("promise".equals(ReflectionHelpers.getField(methods.get(methodId), "type"))) {
            promise = new JsPromise();
            jsArgs.add((double) promise.resolveId);
            jsArgs.add((double) promise.rejectId);
        }
        JavaModuleWrapper target = wrapper;
        int id = methodId;
        CountDownLatch done = new CountDownLatch(1);
        context.runOnNativeModulesQueueThread(() -> {
            try {
                target.invoke(id, Arguments.makeNativeArray(jsArgs));
                bridge.registry.onBatchComplete();
            } finally {
                done.countDown();
            }
        });
        pump(() -> done.getCount() == 0, 10_000);
        return promise;
    }

    private synchronized Collection<JavaModuleWrapper> javaModules() {
        if (javaModules == null) {
            javaModules = ReflectionHelpers.callInstanceMethod(registry, "getJavaModules",
                    ReflectionHelpers.ClassParameter.from(com.facebook.react.bridge.JSInstance.class, instance));
        }
        return javaModules;
    }

    /**
     * Runs the main looper (UI work, frame callbacks) until done answers true or the time is out;
     * the React Native threads and background tasks run meanwhile. Call it on the main thread.
     */
    public static boolean pump(BooleanSupplier done, long timeoutMillis) {
        // counted in real sleeps: Robolectric's clock is the fake one
        for (long waited = 0; ; waited += 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return true;
            }
            if (waited > timeoutMillis) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** JSON text of a bridge value: maps, arrays, strings, numbers, booleans, null. */
    public static String toJson(Object value) {
        if (value instanceof ReadableMap) {
            value = ((ReadableMap) value).toHashMap();
        } else if (value instanceof ReadableArray) {
            value = ((ReadableArray) value).toArrayList();
        }
        String array = new JSONArray(Collections.singletonList(value)).toString();
        return array.substring(1, array.length() - 1);
    }

    /** Forgets what earlier runs recorded. */
    public static void reset() {
        calls.clear();
        callbacks.clear();
        loadedBundle = null;
    }
}
