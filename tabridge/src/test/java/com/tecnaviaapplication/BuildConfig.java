package com.tecnaviaapplication;

/** The host app's BuildConfig, as TaReflection reads it. */
public final class BuildConfig {
    public static final String PSETUP = "TEST";
    public static final String SERVER = "test.example.com";
    public static final String LOCALE = "en";
    public static final String APP_VERSION_NAME = "1.0";
    public static final String ANDROID_VERSION_NAME = "1.0";
    public static final String APP_NAME = "Test";
    public static final String ANDROID_UNIVERSAL_SCHEMA = "testapp";
    public static final String UNIVERSAL_LINKS = "links.example.com";
    public static final String DEBUG_MODE = "1";
}
