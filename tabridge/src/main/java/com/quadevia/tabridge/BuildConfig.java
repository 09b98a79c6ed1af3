package com.quadevia.tabridge;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.quadevia.tabridge";
  public static final String BUILD_TYPE = "release";
  public static final boolean ENABLE_HERMES = false;
}
