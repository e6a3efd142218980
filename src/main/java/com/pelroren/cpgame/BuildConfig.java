package com.pelroren.cpgame;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.pelroren.cpgame";
  public static final String BUILD_TYPE = "release";
  // Fields from the variant
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.1.2.1";
  // Fields from default config.
  public static final boolean debugLibApp = false;
}
