package com.quadevia.tabridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.quadevia.tabridge.modules.ActivityStarterModule;
import com.quadevia.tabridge.modules.NotificationsModule;
import com.quadevia.webanalytics.WebAnalyticsModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * React Native package that registers this bridge's native modules with each React application
 * context and adds no custom view managers.
 */
public class TaBridgePackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty list, because the bridge exposes no native UI components.
        return Arrays.<ViewManager>asList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new list with new module instances bound to the given context, added
        // in this order.
        List<NativeModule> modules = new ArrayList<>();
        modules.add( new ActivityStarterModule(reactContext) );
        modules.add( new NotificationsModule(reactContext) );
        modules.add( new WebAnalyticsModule(reactContext) );
        return modules;
    }

}
