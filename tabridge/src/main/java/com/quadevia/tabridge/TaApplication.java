/*
 * Base Application for host apps. Its onCreate first runs the framework's own setup, then
 * TaContext.init and TaReflection.addShareInterface, once for each process start. Subclasses only
 * add the FileProvider authority.
 */
package com.quadevia.tabridge;

import android.app.Application;

import androidx.annotation.CallSuper;

import com.quadevia.tabridge.utils.TaReflection;

/**
 * Base application that a host app extends. It runs the process setup once, when the process
 * starts.
 */
public abstract class TaApplication extends Application {

    /**
     * A subclass that overrides onCreate must call super, or the setup below never runs in its
     * process.
     */
    @CallSuper
    @Override
    public void onCreate() {
        super.onCreate();
        TaContext.init(this);
        TaReflection.addShareInterface(this);
    }

    /**
     * Authority of the app's FileProvider, handed to the share library.
     */
    public abstract String getFileProviderAuthority();
}
