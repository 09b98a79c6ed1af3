/*
 * Keeps one lazily built ReactNativeHost that chooses which React Native packages and which JS
 * bundle the app starts with. getHost builds the host once. Its getPackages instantiates the class
 * names listed in matching asset files, and its getJSBundleFile looks in the "sp_main" shared
 * preferences for a bundle path recorded for the current app version. The static setters write
 * those preferences, and destroy clears the host and the singleton so the next getHost builds a
 * fresh host.
 */
package com.quadevia.tabridge;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.hermes.reactexecutor.HermesExecutorFactory;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptExecutorFactory;
import com.facebook.react.defaults.DefaultReactNativeHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaReactNative {
  private final static String TAG = "TA_RN_LOADER";
  private final static String SP_NAME = "sp_main";
  private final static String SP_BUNDLE_NAME = "bundle_name";
  private final static String SP_BUNDLE_APP_VERSION = "bundle_app_version";
  /**
   * Created by getInstance on first use and reset to null by destroy.
   */
  private static TaReactNative instance;
  private ReactNativeHost mHost;

  private TaReactNative () {}

  public static TaReactNative getInstance() {
    if (instance == null) {
      instance = new TaReactNative();
    }
    return instance;
  }

  /**
   * The host captures versionName and compares it on every getJSBundleFile call; once mHost
   * exists, later arguments are ignored.
   */
  public ReactNativeHost getHost(Application application, String versionName) {
    if (mHost == null) {
      mHost = new DefaultReactNativeHost(application) {
        @Override
        public boolean getUseDeveloperSupport() {
          return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          // get automatic packages
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new ArrayList<>();
          try {
            // Lists only top-level asset names; subfolders are not searched.
            String[] files = application.getAssets().list("");
            for (String file : files) {
              // find() matches anywhere in the name: "packages.txt" and "packages_extra.txt"
              // match, and so does "mypackages.txt.bak", which contains "packages.txt".
              Pattern pattern = Pattern.compile(
                "packages(_.*?)?\\.txt",
                Pattern.CASE_INSENSITIVE
              );
              Matcher matcher = pattern.matcher(file);
              if (matcher.find()) {
                Log.d(TAG, "Loading packages from " + file);
                BufferedReader br = null;
                String mLine;
                try {
                  InputStreamReader is = new InputStreamReader(
                    application.getAssets().open(file)
                  );
                  br = new BufferedReader(is);
                  // Each line must be a fully qualified class name with a public no-argument
                  // constructor; a line that fails to load is logged and skipped, and the
                  // remaining lines still load.
                  while ((mLine = br.readLine()) != null) {
                    try {
                      Log.d(TAG, "Adding react package " + mLine);
                      packages.add(
                        (ReactPackage) Class.forName(mLine).newInstance()
                      );
                    } catch (IllegalAccessException
                      | InstantiationException
                      | ClassNotFoundException e
                    ) {
                      Log.w(TAG, e.getMessage());
                      e.printStackTrace();
                    }
                  }
                } catch (IOException e) {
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
            e.printStackTrace();
          }
          return packages;
        }

        @Override
        @Nullable
        protected String getJSBundleFile() {
          String bundle = getBundleName(application.getApplicationContext(), versionName);
          if (bundle != null && !bundle.isEmpty()) {
            Log.d(TAG, "Use bundle " + bundle);
            return bundle;
          }
          Log.d(TAG, "Use default bundle");
          // With no usable downloaded bundle, the parent's default is used, which leads React
          // Native to the bundle packaged in the app.
          return super.getJSBundleFile();
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Nullable
        @Override
        protected JavaScriptExecutorFactory getJavaScriptExecutorFactory() {
          // Always supplies the Hermes executor, independent of the value isHermesEnabled reports.
          return new HermesExecutorFactory();
        }

        @Override
        protected boolean isNewArchEnabled() {
          return BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
        }

        @Override
        protected Boolean isHermesEnabled() {
          return BuildConfig.ENABLE_HERMES;
        }
      };
    }

    return mHost;
  }

  /**
   * Returns the stored bundle path only when the stored app version equals versionName and the
   * file still exists; otherwise returns null. For example, stored version "1.2" and versionName
   * "1.3" clear the path and fall back to the packaged bundle.
   */
  private String getBundleName(Context reactApplicationContext, String versionName) {
    String bundleVersion = getBundleVersion(reactApplicationContext);

    // A null versionName skips the version check, so only the file-existence test decides.
    if (versionName != null && !versionName.equals(bundleVersion)) {
      // Clear path to switch to asset bundle file
      setBundleName(reactApplicationContext, "");
      return null;
    }

    String bundleName = getBundleName(reactApplicationContext);
    // The stored path is used as given, so it must be a full file path for exists() to find the
    // file.
    File bundleFile = new File(bundleName);
    if (bundleFile.exists()) {
      return bundleName;
    }

    return null;
  }

  public static String getBundleName(Context reactApplicationContext) {
    SharedPreferences sp = reactApplicationContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    return sp.getString(SP_BUNDLE_NAME, "");
  }

  public static String getBundleVersion(Context reactApplicationContext) {
    SharedPreferences sp = reactApplicationContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    return sp.getString(SP_BUNDLE_APP_VERSION, "");
  }

  /**
   * apply() writes to disk asynchronously, but a following getBundleName call already sees the new
   * value.
   */
  public static void setBundleName(Context context, String bundlePath) {
    SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.putString(SP_BUNDLE_NAME, bundlePath);
    editor.apply();
  }

  public static void setBundleVersion(Context context, String version) {
    SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.putString(SP_BUNDLE_APP_VERSION, version);
    editor.apply();
  }

  /**
   * clear() on the host drops its ReactInstanceManager; nulling instance makes the next
   * getInstance create a new singleton.
   */
  public static void destroy() {
    if (TaReactNative.getInstance().mHost != null) {
      TaReactNative.getInstance().mHost.clear();
      TaReactNative.getInstance().mHost = null;
    }
    instance = null;
  }
}
