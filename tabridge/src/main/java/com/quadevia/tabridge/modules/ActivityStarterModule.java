/*
 * React Native module registered as "ActivityStarter" whose promise-based methods are called from
 * JavaScript. Several of them forward to an optional host listener set through setListener.
 * Without a listener, the close, URL, tracking and token callbacks resolve false, action mode
 * reports false, a restart is rejected and globals come from build config. Other methods persist
 * the bundle name and version, turn a drawable into Base64 PNG, copy assets once, report the
 * rotation lock and orientation, and queue view work on the UIManager: synthetic taps, custom
 * props and touch handling. The two NewsMemory entry points always reject.
 */
package com.quadevia.tabridge.modules;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.UIManagerModule;
import com.quadevia.tabridge.TaReactNative;
import com.quadevia.tabridge.hacks.CustomNativeProps;
import com.quadevia.tabridge.hacks.CustomTouch;
import com.quadevia.tabridge.listeners.ActivityStarterModuleListener;
import com.quadevia.tabridge.utils.TaAssets;
import com.quadevia.tabridge.utils.TaFile;
import com.quadevia.tabridge.utils.TaReflection;
import com.quadevia.tabridge.utils.TaUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

@ReactModule(name = "ActivityStarter")
public class ActivityStarterModule extends ReactContextBaseJavaModule {
    /**
     * Null until setListener is called; every method that uses it checks for null first and falls
     * back to a fixed answer or a rejection.
     */
    private ActivityStarterModuleListener listener;
    public ActivityStarterModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ActivityStarter";
    }

    public void setListener(ActivityStarterModuleListener listener){
        this.listener = listener;
    }

    /**
     * Always rejects, so a JavaScript caller gets a rejected promise rather than a missing method;
     * closeNativeNewsMemory below behaves the same way.
     */
    @ReactMethod
    public void startNewsmemory(ReadableMap data, Promise promise){
        promise.reject(new NullPointerException("NewsMemory was removed"));
    }

    @ReactMethod
    public void closeNativeNewsMemory(Promise promise){
        promise.reject(new NullPointerException("NewsMemory was removed"));
    }

    /**
     * With a listener that has init props, they replace the build config entirely. Otherwise,
     * optional props are merged over build config props and win on duplicate keys.
     */
    @ReactMethod
    public void initializeGlobals(Promise promise){
        if(listener != null && listener.getInitProps() != null){
            promise.resolve(Arguments.fromBundle(listener.getInitProps()));
        }else{
            Bundle variables = TaReflection.getBuildConfigProps();
            Bundle extraParams = TaReflection.getOptionalConfigProps();
            // Example: build config {A: 1, B: 2} merged with optional {B: 3} resolves {A: 1, B:
            // 3}.
            variables.putAll(extraParams);
            promise.resolve(Arguments.fromBundle(variables));
        }
    }

    @ReactMethod
    public void isKindle(Promise promise){
        // A non-Kindle device gets a rejection, not a false result, so JavaScript has to treat the
        // catch branch as "not a Kindle".
        if(TaUtils.isKindle()){
            promise.resolve("Is kindle");
        }else{
            promise.reject(getName(), "Is not kindle");
        }
    }

    @ReactMethod
    public void saveBundleName(String bundleName, String bundleAppVersion, Promise promise){
        try{
            ReactApplicationContext context = getReactApplicationContext();
            // The name is stored before the version, so if storing the version throws, the new
            // name is already saved while the promise is rejected.
            TaReactNative.setBundleName(context, bundleName);
            TaReactNative.setBundleVersion(context, bundleAppVersion);
            promise.resolve(Arguments.createMap());
        }catch (Exception exc){
            promise.reject(exc);
        }
    }

    @ReactMethod
    public void getBundleName(Promise promise){
        try{
            ReactApplicationContext context = getReactApplicationContext();
            String bundleName = TaReactNative.getBundleName(context);
            String bundleVersion = TaReactNative.getBundleVersion(context);
            WritableMap map = Arguments.createMap();
            // The keys match the parameter names of saveBundleName, so a value saved there comes
            // back under the same key.
            map.putString("bundleName", bundleName);
            map.putString("bundleAppVersion", bundleVersion);
            promise.resolve(map);
        }catch (Exception exc){
            promise.reject(exc);
        }
    }


    @ReactMethod
    public void restartReactContext(Promise promise){
        try{
            if(listener != null){
                listener.onReload();
                // Resolves once onReload returns; any reload work the listener starts afterwards
                // is not awaited.
                promise.resolve(Arguments.createMap());
            }else{
                promise.reject(new NullPointerException());
            }
        } catch(Exception e){
            promise.reject(e);
        }
    }

    @ReactMethod
    public void isActionModeVisible(Promise promise){
        try{
            WritableMap map = Arguments.createMap();
            // Always resolves {result: boolean}; false is reported when no listener is set.
            if(listener != null){
                map.putBoolean("result", listener.isActionModeVisible());
            }
            else{
                map.putBoolean("result", false);
            }
            promise.resolve(map);
        } catch(Exception e){
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getBase64FromRes(String assetName, Promise promise){
        try {
            // getIdentifier returns 0 for an unknown drawable name; the decode then yields no
            // bitmap and the resulting exception rejects the promise in the catch below.
            int id = getReactApplicationContext().getResources().getIdentifier(assetName, "drawable", getReactApplicationContext().getPackageName());
            Bitmap image = BitmapFactory.decodeResource(getReactApplicationContext().getResources(), id);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect. NO_WRAP keeps the Base64
            // output on one line without newlines.
            image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream .toByteArray();
            String encoded = Base64.encodeToString(byteArray, Base64.NO_WRAP);
            Log.d("BASE64", encoded);
            promise.resolve(encoded);
        } catch(Exception e){
            e.printStackTrace();
            promise.reject(e);
        }

    }

    @ReactMethod
    public void assetsCopy(String file, String destination, Promise promise){
        try {
            //check if the file exists before copy
            if(!TaFile.exists(destination + File.separator + file)){
                TaAssets.copyFileOrDir(getReactApplicationContext(), file, destination);
            }
            promise.resolve("done");
        } catch (Exception e) {
            //remove the file if an error occurs
            TaFile.deleteFolder(destination + File.separator + file);
            e.printStackTrace();
            promise.reject(e);
        }
    }
    @ReactMethod
    public void isOrientationLocked(Promise promise){
        try {
            WritableMap map = Arguments.createMap();
            //read auto rotation settings
            boolean locked = Settings.System.getInt(getReactApplicationContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
            map.putBoolean("locked", locked);
            int orientation = getReactApplicationContext().getResources().getConfiguration().orientation;
            // Any configuration orientation other than landscape, including undefined, is reported
            // as "PORTRAIT".
            String orientationText = "PORTRAIT";
            if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                orientationText = "LANDSCAPE";
            }
            map.putString("orientation", orientationText);
            promise.resolve(map);
        }
        catch(Exception e){
            promise.reject(e);
        }
    }

    @ReactMethod
    public void dispatchTap(int tag, float x, float y, Promise promise){
        try{
            UIManagerModule uiManager = getReactApplicationContext().getNativeModule(UIManagerModule.class);
            // The block runs later, when the UIManager applies its queued UI operations, and only
            // then is the React tag resolved to a native view. The promise is therefore settled
            // inside the block, and an unknown tag rejects it there.
            uiManager.addUIBlock(nativeViewHierarchyManager -> {
                try {
                    View view = nativeViewHierarchyManager.resolveView(tag);
                    // MotionEvent.obtain takes (downTime, eventTime, action, x, y, metaState); the
                    // down event is stamped now with an event time of now+50, and x and y are read
                    // in the target view's own coordinates.
                    MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis() + 50,
                            MotionEvent.ACTION_DOWN,
                            x,
                            y,
                            0);
                    view.dispatchTouchEvent(me);

                    // The up event uses now+100 as its down time and now+150 as its event time,
                    // and goes to the same view at the same point.
                    me = MotionEvent.obtain(SystemClock.uptimeMillis()+100,
                            SystemClock.uptimeMillis() + 150,
                            MotionEvent.ACTION_UP,
                            x,
                            y,
                            0);
                    view.dispatchTouchEvent(me);

                    promise.resolve("dispatched");
                } catch (Exception e) {
                    e.printStackTrace();
                    promise.reject(e);
                }
            });
        }catch (Exception exc){
            exc.printStackTrace();
            promise.reject(exc);
        }
    }

    @ReactMethod
    public void setCustomNativeProps(ReadableMap props, Promise promise){
            UIManagerModule uiManager = getReactApplicationContext().getNativeModule(UIManagerModule.class);
            // CustomNativeProps receives the promise and is left to settle it when the UIManager
            // runs the block; setCustomOnTouch below does the same with CustomTouch.
            if(uiManager != null) {
                uiManager.addUIBlock(new CustomNativeProps(props, promise));
            }else{
                promise.reject(new Exception("UIManager is null"));
            }
    }
    @ReactMethod
    public void setCustomOnTouch(ReadableMap props, Promise promise){
        UIManagerModule uiManager = getReactApplicationContext().getNativeModule(UIManagerModule.class);
        if(uiManager != null){
            uiManager.addUIBlock(new CustomTouch(props, promise));
        }
        else{
            promise.reject(new Exception("UIManager is null"));
        }
    }

    @ReactMethod
    public void onClose(Promise promise) {
        // This callback and the three after it share one pattern: they resolve false when no
        // listener is set, and if the listener throws, the exception is printed and false is still
        // resolved, so these promises never reject.
        boolean isConsumed = false;
        try{
            if(listener != null){
                isConsumed = listener.handleClose();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        promise.resolve(isConsumed);
    }

    @ReactMethod
    public void willOpenURL(String url, Promise promise) {
        boolean isConsumed = false;
        try{
            if(listener != null){
                isConsumed = listener.handleOpenUrl(url);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        promise.resolve(isConsumed);
    }

    @ReactMethod
    public void onTrackAction(ReadableMap data, Promise promise){
        boolean isConsumed = false;
        try{
            if(listener != null){
                // The ReadableMap is converted to a Bundle before it reaches the listener, which
                // only deals with Android types.
                isConsumed = listener.handleTrackAction(Arguments.toBundle(data));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        promise.resolve(isConsumed);
    }

    @ReactMethod
    public void onTokenExpired(Promise promise){
        boolean isConsumed = false;
        try{
            if(listener != null){
                isConsumed = listener.handleTokenExpired();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        promise.resolve(isConsumed);
    }
}
