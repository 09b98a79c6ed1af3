package com.tecnaviaapplication;

/**
 * The example app's build settings, as a host app's build writes them; TaReflection reads the
 * String fields by name.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.tecnaviaapplication";
    public static final String PSETUP = "EXAMPLE";
    public static final String SERVER = "www.example.com";
    public static final String LOCALE = "en";
    public static final String APP_VERSION_NAME = "1.0";
    public static final String APP_VERSION_CODE = "1";
    public static final String ANDROID_APP_ID = APPLICATION_ID;
    public static final String APP_NAME = "Example";
    public static final String SPLASH_BGCOLOR = "#ffffff";
    public static final String LOADING_COLOR = "#1e88e5";
    public static final String ANDROID_UNIVERSAL_SCHEMA = "example";
    public static final String UNIVERSAL_LINKS = "links.example.com";
    public static final String ANDROID_VERSION_NAME = "1.0";
    public static final String IOS_IAP_SHARED_SECRET = "";
    public static final String PUSH_SERVICE = "";
    public static final String PUSH_CHANNEL = "";
    public static final String PUSH_CHANNEL_SILENT = "";
    public static final String HUAWEI_APP_ID = "";
    public static final String ONE_SIGNAL_APP_ID = "";
    public static final String MAS_APP_ID = "";
    public static final String FACEBOOK_APP_ID = "";
    public static final String API_KEY = "";
    public static final String DEBUG_MODE = "0";
}
