/*
 * Builds and caches one ReactNativeHost for the app and decides which JavaScript bundle it loads.
 * The lazily created singleton holds the host. getHost sets it up to instantiate the ReactPackage
 * classes named in asset text files, and to prefer a bundle path stored in the "sp_main"
 * SharedPreferences when that path was stored for the current app version and the file still
 * exists. The static setters write that path and version, and the host reads them back whenever it
 * asks for its bundle file. destroy tears down the host and drops the singleton, so the next
 * getInstance starts fresh.
 */
package com.quadevia.tabridge;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptExecutorFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Defines logic to boot TA code logic.
 */
public class TaReactNative {

    private static final String TAG = "TA_RN_LOADER";

    /**
     * Created on the first getInstance call and reset to null by destroy.
     */
    private static TaReactNative instance;
    private ReactNativeHost mHost;

    private static final String SP_NAME = "sp_main";
    private static final String SP_BUNDLE_NAME = "bundle_name";
    private static final String SP_BUNDLE_APP_VERSION = "bundle_app_version";

    private TaReactNative() {
    }

    /**
     * Gets {@link TaReactNative} instance
     */
    static public TaReactNative getInstance() {
        if (instance == null) {
            instance = new TaReactNative();
        }
        return instance;
    }

    /**
     * Gets {@link ReactNativeHost} instance that defines as core up the react-native instance APIs.
     */
    public ReactNativeHost getHost(Application application, String versionName) {
        // The host is built only once, so the application and versionName of the first call are
        // captured by the anonymous class. Arguments passed on later calls are ignored until
        // destroy clears the host.
        if (mHost == null) {
            mHost = new ReactNativeHost(application) {

                @Override
                public boolean getUseDeveloperSupport() {
                    // Always false, so developer tooling stays disabled whatever the build type.
                    return false;
                }

                @Override
                protected List<ReactPackage> getPackages() {

                    List<ReactPackage> packages = new ArrayList<>();

                    try {
                        // Only the root of the assets folder is listed; files in subfolders are
                        // never scanned.
                        String[] list = application.getAssets().list("");
                        for (String file : list) {
                            // Case-insensitive, and find() accepts a match anywhere in the name:
                            // "packages.txt", "Packages_Video.TXT" and "mypackages.txt.bak" all
                            // qualify. Every matching file is read, so a class listed in two files
                            // is instantiated twice.
                            Pattern p = Pattern.compile("packages(_.*?)?\\.txt", Pattern.CASE_INSENSITIVE);
                            Matcher m = p.matcher(file);
                            if (m.find()) {
                                // Packages list file found: one class name per line
                                Log.d(TAG, "Loading packages from " + file);
                                BufferedReader br = null;

                                try {
                                    InputStreamReader is = new InputStreamReader(application.getAssets().open(file));
                                    br = new BufferedReader(is);
                                    String mLine;
                                    while ((mLine = br.readLine()) != null) {
                                        try {
                                            Log.d(TAG, "Adding react package " + mLine);
                                            // Each line must be a fully qualified class name with
                                            // a public no-argument constructor. A blank or unknown
                                            // line throws ClassNotFoundException, which is logged
                                            // and skipped, so the following lines still load.
                                            packages.add((ReactPackage) Class.forName(mLine).newInstance());
                                        } catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
                                            Log.w(TAG, e.getMessage());
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (IOException e) {
                                    // A file that cannot be read stops only that file; the loop
                                    // continues with the next asset.
                                    e.printStackTrace();
                                } finally {
                                    if (br != null) {
                                        try {
                                            br.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        // If the asset listing fails, whatever packages were collected so far are
                        // returned, possibly none.
                        e.printStackTrace();
                    }
                    return packages;
                }

                @Nullable
                @Override
                protected String getJSBundleFile() {

                    // Uses the versionName captured from the first getHost call.
                    String bundleName = getBundleName(application.getApplicationContext(), versionName);
                    if (bundleName != null && !bundleName.isEmpty()) {
                        Log.d(TAG, "Use bundle " + bundleName);
                        return bundleName;
                    }
                    // default
                    Log.d(TAG, "Use default bundle");
                    // With no usable stored path, the base host chooses its default bundle.
                    return super.getJSBundleFile();
                }


                @Override
                protected String getJSMainModuleName() {
                    return "index";
                }

                @Nullable
                @Override
                protected JavaScriptExecutorFactory getJavaScriptExecutorFactory() {
                    return super.getJavaScriptExecutorFactory();
                }

            };
        }
        return mHost;
    }

    /**
     * Gets the stored bundle path if it belongs to the given app version and exists on disk.
     */
    private String getBundleName(Context context, String appVersion) {

        // A stored path is used only when the stored version equals appVersion. For example,
        // stored "1.2" with app "1.3" clears the path and returns null, so the default bundle
        // loads; the stored version stays "1.2". A null appVersion skips this check entirely.
        if (appVersion != null && !appVersion.equals(getBundleVersion(context))) {
            // clear cached version
            setBundleName(context, "");
            return null;
        }
        String bundleName = getBundleName(context);
        // A path whose file has since been deleted also yields null and the default bundle.
        if (new File(bundleName).exists()) {
            return bundleName;
        } else {
            return null;
        }
    }

    /**
     * Static so callers can read the preferences without going through the singleton.
     */
    public static String getBundleName(Context reactApplicationContext) {
        SharedPreferences sp = reactApplicationContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return sp.getString(SP_BUNDLE_NAME, "");
    }

    public static String getBundleVersion(Context reactApplicationContext) {
        SharedPreferences sp = reactApplicationContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return sp.getString(SP_BUNDLE_APP_VERSION, "");
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences see the new value at
     * once, so a later read in the same process returns it.
     */
    public static void setBundleName(Context context, String bundleName) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putString(SP_BUNDLE_NAME, bundleName);
        e.apply();
    }

    /**
     * Must be stored together with setBundleName using the app's current version; otherwise
     * getBundleName(context, version) discards the path on the next launch.
     */
    public static void setBundleVersion(Context context, String bundleVersion) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putString(SP_BUNDLE_APP_VERSION, bundleVersion);
        e.apply();
    }

    /**
     * Clear static properties
     */
    public static void destroy() {
        // clear() tears down the host's React instance before the reference is dropped. When no
        // instance exists yet, getInstance creates one just for this check.
        if (TaReactNative.getInstance().mHost != null) {
            TaReactNative.getInstance().mHost.clear();
            TaReactNative.getInstance().mHost = null;
        }
        // The next getInstance builds a new singleton, and its getHost builds a new host from
        // fresh arguments.
        instance = null;
    }
}
