package com.quadevia.tabridge.hacks;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;

/**
 * Class defines map that allow bridge to execute {@link UIBlock} in react-native view hierarchy manager.
 */
public class CustomTouch implements UIBlock {

    private ReadableMap map;
    private Promise promise;

    /**
     * The map is kept and read again on every touch event, not only at install time.
     */
    public CustomTouch(ReadableMap map, Promise promise) {
        this.map = map;
        this.promise = promise;
    }

    /**
     * Method should be called from React-Native logic to install a touch listener that ignores
     * touches with fewer pointers than "minPointers"
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
        if (map == null) {
            promise.reject(new Throwable("missing map"));
            return;
        }
        if (!map.hasKey("tag")) {
            promise.reject(new Throwable("missing tag id"));
            return;
        }
        if (map.getType("tag") != ReadableType.Number) {
            promise.reject(new Throwable("tag id must be integer"));
            return;
        }

        int tag = map.getInt("tag");

        try {

            View view = nativeViewHierarchyManager.resolveView(tag);
            if (view == null) {
                promise.reject(new Throwable("view not found"));
                return;
            }
            // Views that are not ViewGroups are rejected before any listener is set.
            if (!(view instanceof ViewGroup)) {
                promise.reject(new Throwable("view is not a view group"));
                return;
            }

            // Replaces any touch listener already set on this view.
            view.setOnTouchListener((v, event) -> {

                // With no "minPointers" key the default of -1 lets every event pass the check.
                int minPointers = -1;
                if (map.hasKey("minPointers")) {
                    minPointers = map.getInt("minPointers");
                }

                // With minPointers 2, a one-finger event skips the direct onTouchEvent call. Only
                // the view's own handler is called, not its children's. The listener always
                // consumes the event, so the framework neither calls that handler for a filtered
                // event nor calls it a second time.
                if (event.getPointerCount() >= minPointers) {
                    view.onTouchEvent(event);
                }

                return true;
            });

            promise.resolve(Arguments.createMap());

        } catch (IllegalViewOperationException e) {
            promise.reject(e);
        }
    }
}
