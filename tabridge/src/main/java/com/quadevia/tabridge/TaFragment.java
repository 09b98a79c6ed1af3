/*
 * Fragment that hosts the React Native app and links it to the host activity. onCreate takes the
 * build and optional props, from saved state or from the setters, and TaProps merges them with the
 * launching intent into launch options. It then creates the React delegate from the TaReactNative
 * host and registers a back callback, a broadcast receiver and an instance listener that hands
 * this fragment to ActivityStarterModule. Lifecycle, focus, configuration, intents, results and
 * permissions are forwarded to React Native. Calls coming from JavaScript go to an optional
 * TaFragmentDelegate.
 */
package com.quadevia.tabridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.facebook.react.ReactDelegate;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.quadevia.tabridge.broadcasts.TaReceiver;
import com.quadevia.tabridge.hacks.NativoReflection;
import com.quadevia.tabridge.listeners.ActivityStarterModuleListener;
import com.quadevia.tabridge.listeners.TaFragmentDelegate;
import com.quadevia.tabridge.modules.ActivityStarterModule;

@SuppressLint("RestrictedApi")
public class TaFragment extends Fragment implements PermissionAwareActivity, ActivityStarterModuleListener {

    public static final String TAG = "TA_FRAGMENT";

    /**
     * Bundle keys under which the props are kept when the fragment is recreated.
     */
    private static final String SI_BUILD_PROPS = "BUILD_PROPS";
    private static final String SI_OPTIONAL_PROPS = "OPTIONAL_PROPS";
    private static final String SI_DELEGATE = "BUILD_DELEGATE";

    private TaReactFragmentDelegate mReactDelegate;
    @Nullable
    private PermissionListener mPermissionListener;
    private TaProps mProps;
    private ActivityStarterModule module;
    private ReactInstanceEventListener moduleListener;

    /**
     * Default registered component name. setComponentName replaces it, and a null value makes
     * onCreate throw.
     */
    private String componentName = "QuadeviaApplication";
    private TaReceiver taReceiver;

    private TaFragmentDelegate delegate;

    /**
     * Empty by default, so the merge in TaProps starts from no props when no setter is called
     * before onCreate.
     */
    private Bundle buildProps = new Bundle();
    private Bundle optionalProps = new Bundle();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The app is loaded when the view is created, and the React root view becomes the
        // fragment's view.
        getReactDelegate().loadApp();
        return getReactDelegate().getReactRootView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (componentName == null) {
            throw new IllegalStateException("Cannot loadApp if component name is null");
        }

        // Saved bundles replace whatever the setters gave, so a recreated fragment keeps the props
        // it was first created with.
        if (savedInstanceState != null) {
            buildProps = savedInstanceState.getBundle(SI_BUILD_PROPS);
            optionalProps = savedInstanceState.getBundle(SI_OPTIONAL_PROPS);
        }

        // The activity is the context TaProps uses for device values such as density and the
        // system WebView package.
        mProps = new TaProps(getActivity());
        mProps.setBuildProps(buildProps);
        mProps.setOptionalProps(optionalProps);

        try {
            // Launch options are the merged build, optional and device props, plus a url prop when
            // the intent carries props. Any failure is rethrown unchecked, so creation stops.
            mReactDelegate = new TaReactFragmentDelegate(getActivity(), getReactNativeHost(), componentName, mProps.getPropsFromIntent(getActivity().getIntent()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Enabled from the start and tied to this fragment's lifecycle through addCallback(this,
        // ...). Back presses go to React Native only while the fragment is at least started.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Log.d(TAG, "back button pressed");
                getReactDelegate().onBackPressed();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
        // NativoReflection receives the activity here, and the resume, pause and configuration
        // callbacks below feed it the matching events.
        NativoReflection.init(getActivity());
        // Both calls reach the host through getReactNativeHost, which reads the version name from
        // mProps, so they must run after mProps is set.
        registerReceiver();
        registerModuleListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        NativoReflection.onResume();
        getReactDelegate().onHostResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        NativoReflection.onPause();

        getReactDelegate().onHostPause();
    }

    /**
     * Not a Fragment callback, so the host activity must forward its window focus changes here.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        getReactDelegate().getReactInstanceManager().onWindowFocusChange(hasFocus);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver and the module listener are removed before the React host is destroyed.
        unregisterReceiver();
        // hasInstance is checked first so that a new instance manager is not created just to
        // remove a listener from it.
        if (getReactNativeHost().hasInstance())
            getReactNativeHost().getReactInstanceManager().removeReactInstanceEventListener(moduleListener);
        getReactDelegate().onHostDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(SI_BUILD_PROPS, buildProps);
        outState.putBundle(SI_OPTIONAL_PROPS, optionalProps);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Resources and React Native get the new configuration first. Then a broadcast named
        // onConfigurationChanged carries it in the newConfig extra.
        NativoReflection.onConfigurationChanged(newConfig);
        getResources().getConfiguration().updateFrom(newConfig);
        super.onConfigurationChanged(newConfig);
        this.getReactNativeHost().getReactInstanceManager().onConfigurationChanged(getActivity(), newConfig);

        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        if (getActivity() != null)
            getActivity().sendBroadcast(intent);
    }

    //region Handlers used by JavaScript to pass data back to native side

    @Override
    public boolean isActionModeVisible() {
        // Each of these handlers returns false when no delegate is set, which tells the JavaScript
        // side the action was not handled.
        if (delegate != null)
            return delegate.isActionModeVisible();
        return false;
    }

    @Override
    public Bundle getInitProps() {
        return null;
    }

    @Override
    public boolean handleClose() {
        if (delegate != null)
            return delegate.handleClose();
        return false;
    }

    @Override
    public boolean handleOpenUrl(String path) {
        if (delegate != null)
            return delegate.handleOpenUrl(path);
        return false;
    }

    @Override
    public boolean handleTrackAction(Bundle data) {
        if (delegate != null)
            return delegate.handleTrackAction(data);
        return false;
    }

    @Override
    public boolean handleTokenExpired() {
        if (delegate != null)
            return delegate.handleTokenExpired();
        return false;
    }

    @Override
    public void onReload() {
        try {

            // Destroying the TaReactNative instance and recreating through the delegate both run
            // on the UI thread. With no activity attached, the reload is dropped.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    try {
                        TaReactNative.destroy();
                        if (delegate != null)
                            delegate.recreate();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Handlers used by native side to pass data to JavaScript side
    public void onUserInteraction() {
        // The host activity must forward its onUserInteraction here. The event is passed on as an
        // action-only broadcast with no extras.
        if (getActivity() != null) {
            Intent i = new Intent();
            i.setAction("com.tecnaviaapplication.onuserinteract");
            getActivity().sendBroadcast(i);
        }
    }
    //endregion

    //region NavigationUtils & PermissionsUtils
    protected ReactDelegate getReactDelegate() {
        return mReactDelegate;
    }

    protected ReactNativeHost getReactNativeHost() {
        // The host comes from the TaReactNative singleton for this application and the
        // appVersionName prop. It is null while the fragment is detached.
        if (getActivity() != null)
            return TaReactNative.getInstance().getHost(getActivity().getApplication(), mProps.getVersionName());
        else
            return null;
    }

    private void registerModuleListener() {
        try {
            // The listener runs each time a React context is created, so the module gets this
            // listener again after every reload. onDestroy removes it from the shared host.
            moduleListener = context -> {
                try {
                    // The module is looked up again in every new context, because a reload creates
                    // new module instances that need the listener set again.
                    this.module = context.getNativeModule(ActivityStarterModule.class);
                    if (this.module != null)
                        this.module.setListener(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
            // A null host makes this throw a NullPointerException, which is printed, so no
            // listener is registered.
            getReactNativeHost().getReactInstanceManager().addReactInstanceEventListener(moduleListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerReceiver() {
        try {
            // Built once per fragment around the instance manager it delivers to, so it is reused
            // if registration runs again.
            if (taReceiver == null){
                taReceiver = new TaReceiver(getReactNativeHost().getReactInstanceManager());
            }
            if (getActivity() != null) {
                // From API 33 (TIRAMISU) the receiver is registered as not exported, so broadcasts
                // from other apps do not reach it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    getActivity().registerReceiver(taReceiver, TaReceiver.getBroadcastFilter(), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    getActivity().registerReceiver(taReceiver, TaReceiver.getBroadcastFilter());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterReceiver() {
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which the catch below prints.
            if (getActivity() != null && taReceiver != null)
                getActivity().unregisterReceiver(taReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The setters return this for chaining, for example new
     * TaFragment().setComponentName(name).setBuildProps(props).
     */
    public TaFragment setBuildProps(Bundle props) {
        this.buildProps = props;
        return this;
    }

    public TaFragment setOptionalProps(Bundle props) {
        this.optionalProps = props;
        return this;
    }

    public TaFragment setComponentName(String name) {
        this.componentName = name;
        return this;
    }

    public TaFragment setDelegate(TaFragmentDelegate delegate) {
        this.delegate = delegate;
        return this;
    }

    /**
     * The host activity forwards key events here. Every detail sent comes from the event itself,
     * not from keyCode.
     */
    public void keyDown(int keyCode, KeyEvent event) {
        TaKeyUtils.sendKeysEvent(getActivity(), "com.tecnaviaapplication.onkeyboardpress.down", event);
    }

    public void keyUp(int keyCode, KeyEvent event) {
        TaKeyUtils.sendKeysEvent(getActivity(), "com.tecnaviaapplication.onkeyboardpress.up", event);
    }

    public void handleNewIntent(Intent intent) {
        Log.d(TaFragment.TAG, "new intent received");
        try {
            // Only intents that carry a universal link, a path, or both machine and pSetup are
            // rebroadcast as props. The second block passes every intent to the instance manager
            // either way.
            if (mProps.intentNotEmpty(intent)) {
                Bundle props = mProps.getPropsFromIntent(intent);
                // Only the keys are logged, the values hold secrets
                Log.d(TaFragment.TAG, "new intent received props: " + props.keySet());
                Intent i = new Intent();
                i.setAction("com.tecnaviaapplication.newsmemory.onnewintent");
                // Kept inside this app, so other apps cannot read the props
                i.setPackage(getActivity().getPackageName());
                i.putExtra("data", props);
                getActivity().sendBroadcast(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mReactDelegate.getReactInstanceManager().onNewIntent(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mReactDelegate.onActivityResult(requestCode, resultCode, data, true);
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The listener is cleared only once it reports it is done, so it can receive several
        // results while it keeps returning false.
        if (mPermissionListener != null &&
                mPermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            mPermissionListener = null;
        }
    }

    @Override
    public int checkPermission(String permission, int pid, int uid) throws NullPointerException {
        return getActivity().checkPermission(permission, pid, uid);
    }

    @Override
    public int checkSelfPermission(String permission) throws NullPointerException {
        return getActivity().checkSelfPermission(permission);
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        // Stored before the request so that onRequestPermissionsResult can reach it. A new request
        // replaces any listener still waiting.
        mPermissionListener = listener;
        // This resolves to Fragment.requestPermissions, so the results come back through this
        // fragment's onRequestPermissionsResult.
        requestPermissions(permissions, requestCode);
    }
    //endregion
}
