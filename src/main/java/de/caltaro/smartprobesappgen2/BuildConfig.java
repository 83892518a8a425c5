package de.caltaro.smartprobesappgen2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.caltaro.smartprobesappgen2";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 652753;
  public static final String VERSION_NAME = "15.9.2.65275";
}
