/*
 * Key names shared by the bridge. Most are Bundle keys for the props handed to the React Native
 * app as launch options. These props come from build or optional props, from intent extras, or
 * from device values that TaProps fills in. The package-private keys can only be referenced by
 * classes in this package, such as TaProps, while the public ones are open to other packages.
 */
package com.quadevia.tabridge;

public class TaConstants {

    public static final String TA_PSETUP = "pSetup";

    /**
     * TaProps.intentNotEmpty treats an intent as carrying props only when this and TA_PSETUP are
     * both non-empty extras, unless a path or universal link is present.
     */
    public static final String TA_MACHINE = "machine";

    public static final String TA_LOCALE = "language";

    public static final String TA_SPLASH_COLOR = "splashBgColor";

    public static final String TA_LOADING_COLOR = "loadingColor";

    public static final String TA_URL_SCHEMA = "androidUrlSchema";

    /**
     * A comma-separated host list. An intent whose data host matches one of these hosts is passed
     * on as its full URL.
     */
    public static final String TA_UNIVERSAL_LINKS = "universalLinks";

    public static final String TA_ANDROID_VERSION_NAME = "androidVersionName";

    public static final String TA_APP_NAME = "appName";

    public static final String TA_APP_VERSION_NAME = "appVersionName";

    public static final String TA_APP_VERSION_CODE = "appVersionCode";

    public static final String TA_IOS_IAP_SHARED_SECRET = "iosIapSharedSecret";

    public static final String TA_ANDROID_APP_ID = "androidAppId";

    public static final String TA_PUSH_SERVICE = "pushService";

    public static final String TA_PUSH_CHANNEL = "pushChannel";

    public static final String TA_PUSH_CHANNEL_SILENT = "pushChannelSilent";

    public static final String TA_HCM_APP_ID = "hcmAppId";

    public static final String TA_ONE_SIGNAL_APP_ID = "oneSignalAppId";

    public static final String TA_MAS_APP_ID = "masAppId";

    public static final String TA_FACEBOOK_APP_ID = "facebookAppId";

    public static final String TA_IS_ADDON = "isAddon";

    public static final String TA_ADDON_NEEDS_CLOSE_BUTTON = "addonNeedsCloseButton";

    public static final String TA_ADDON_NEEDS_SAFE_AREA = "addonNeedsSafeArea";

    public static final String TA_IS_HELPER_APP = "isQuadeviaHelperApp";

    public static final String TA_DEBUG_MODE = "debugMode";

    public static final String TA_TOKEN = "token";

    public static final String TA_API_KEY = "apiKey";

    public static final String TA_ENABLE_DEBUGGER_KEY = "enableDebugger";

    public static final String TA_REFERRER = "referrer";

    /**
     * Key under which TaProps stores the URL built from an incoming intent. It replaces any url
     * prop of the same name from build or optional props.
     */
    static final String TA_URL = "url";

    /**
     * Optional extra that names the URL path, defaulting to "load" when absent. A non-empty value
     * alone is enough for the intent to count as carrying props.
     */
    static final String TA_PATH = "path";

    static final String TA_STARTED_FROM_ANOTHER_APP = "isStartedFromAnotherApp";

    static final String TA_WEB_PACKAGE = "webviewPackageName";

    static final String TA_IS_HUAWEI = "isHuawei";

    static final String TA_IS_KINDLE = "isKindle";

    /**
     * TaProps.getProps writes this device value after the build and optional props, so it replaces
     * any value they give for this key.
     */
    static final String TA_DPI = "densityDPI";

    public static final String TA_LOCKED_ORIENTATION = "lockedOrientation";

    public static final String TA_LOCKED_ORIENTATION_DEVICE = "lockedOrientationDevice";

}
