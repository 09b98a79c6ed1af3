package com.quadevia.tabridge.hacks;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;

/**
 * Class defines map that allow bridge to execute {@link UIBlock} in react-native view hierarchy manager.
 */
public class CustomNativeProps implements UIBlock {

    private static final String KEY_DESCENDANT_FOCUSABILITY = "descendantFocusability";
    private static final String KEY_FOCUSABLE_IN_TOUCH_MODE = "focusableInTouchMode";
    private static final String KEY_FOCUSABLE = "focusable";
    private static final String VALUE_AFTER_DESCENDANTS = "afterDescendants";
    private static final String VALUE_BEFORE_DESCENDANTS = "beforeDescendants";
    private static final String VALUE_BLOCK_DESCENDANTS = "blockDescendants";
    private final ReadableMap map;
    /**
     * Collects one failure message per property key. The promise is still resolved with this map,
     * so an empty map means every present key was applied.
     */
    private final WritableMap error;
    private final Promise promise;


    public CustomNativeProps(ReadableMap map, Promise promise) {
        this.map = map;
        this.promise = promise;
        this.error = Arguments.createMap();
    }

    /**
     * Records an error under the given key when the view is not a ViewGroup. Callers then skip
     * that property.
     */
    private boolean checkingViewInstance(View view, String key) {
        if (!(view instanceof ViewGroup)) {
            error.putString(key, "view is not a view group");
            return false;
        }
        return true;
    }


    /**
     * Defines how this ViewGroup should interact with view when it is a focused view via DPAD.
     *
     * @see ViewGroup#FOCUS_AFTER_DESCENDANTS {@link ViewGroup#FOCUS_AFTER_DESCENDANTS}
     * @see ViewGroup#FOCUS_BEFORE_DESCENDANTS {@link ViewGroup#FOCUS_BEFORE_DESCENDANTS}
     * @see ViewGroup#FOCUS_BLOCK_DESCENDANTS {@link ViewGroup#FOCUS_BLOCK_DESCENDANTS}
     */
    private void setDescendantFocusability(View view) {
        try {
            if (map.hasKey(KEY_DESCENDANT_FOCUSABILITY) && checkingViewInstance(view, KEY_DESCENDANT_FOCUSABILITY)) {
                String value = map.getString(KEY_DESCENDANT_FOCUSABILITY);
                // An unrecognised value leaves the view unchanged and records no error.
                if (VALUE_AFTER_DESCENDANTS.equals(value)) {
                    ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                } else if (VALUE_BEFORE_DESCENDANTS.equals(value)) {
                    ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                } else if (VALUE_BLOCK_DESCENDANTS.equals(value)) {
                    ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            error.putString(KEY_DESCENDANT_FOCUSABILITY, e.getMessage());
        }
    }


    /**
     * Defines whether all Views, or just View elements that specifically want
     * to receive touch and click events, are focusable in touch mode.
     *
     * @see View#setFocusableInTouchMode(boolean) {@link View#setFocusableInTouchMode(boolean)}
     */
    private void setFocusableInTouchMode(View view) {
        try {
            if (map.hasKey(KEY_FOCUSABLE_IN_TOUCH_MODE)) {
                // A non-boolean value makes getBoolean throw. The catch records the message under
                // this key.
                view.setFocusableInTouchMode(map.getBoolean(KEY_FOCUSABLE_IN_TOUCH_MODE));
            }
        } catch (Exception e) {
            e.printStackTrace();
            error.putString(KEY_FOCUSABLE_IN_TOUCH_MODE, e.getMessage());
        }
    }

    /**
     * Defines whether this view can receive focus. When set to true, this view is a target of focus, and
     * the forward focus search can reach it.
     *
     * @see View#setFocusable(boolean) {@link View#setFocusable(boolean)}
     */
    private void setFocusable(View view) {
        try {
            if (map.hasKey(KEY_FOCUSABLE)) {
                view.setFocusable(map.getBoolean(KEY_FOCUSABLE));
            }
        } catch (Exception e) {
            e.printStackTrace();
            error.putString(KEY_FOCUSABLE, e.getMessage());
        }
    }

    /**
     * Method should be called from React-Native logic to parse a custom native property
     */
    @Override
    public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
        // Checks run in this order, and the first failure rejects the promise without touching any
        // view.
        if (map == null) {
            promise.reject(new Throwable("missing map"));
            return;
        }
        if (!map.hasKey("tag")) {
            promise.reject(new Throwable("missing tag id"));
            return;
        }
        // Any JS number passes this check, including one with a fractional part.
        if (map.getType("tag") != ReadableType.Number) {
            promise.reject(new Throwable("tag id must be integer"));
            return;
        }
        int tag = map.getInt("tag");
        try {
            // An unknown tag may throw IllegalViewOperationException instead of returning null.
            // Both cases end in a rejection.
            View view = nativeViewHierarchyManager.resolveView(tag);
            if (view == null) {
                promise.reject(new Throwable("view not found"));
                return;
            }
            // The three setters are independent. A failure in one is recorded and does not stop
            // the others.
            setDescendantFocusability(view);
            setFocusableInTouchMode(view);
            setFocusable(view);

            // Resolved even when some properties failed, because failures are reported as entries
            // in the map.
            promise.resolve(error);

        } catch (IllegalViewOperationException e) {
            promise.reject(e);
        }

    }
}
