package com.drasalia.android.londris;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.innovationscript.washstation";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "washstation21";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.0.17-washstation";
  public static final Boolean CRASHLYTICS_ENABLED = true;
  public static final Boolean DEBUG_MODE = false;
}
