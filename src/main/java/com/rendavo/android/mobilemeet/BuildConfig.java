package com.rendavo.android.mobilemeet;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.rendavo.android.mobilemeet";
  public static final String BUILD_TYPE = "prod";
  public static final String FLAVOR = "MobileMeet";
  public static final int VERSION_CODE = 443;
  public static final String VERSION_NAME = "4.2.1.443";
  
  // Fields from the variant
  public static final Boolean USE_WEST_ID = false;
}
