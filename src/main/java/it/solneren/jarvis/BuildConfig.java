package it.solneren.jarvis;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.solneren.jarvis";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "apk";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "0.18";
  public static final boolean DAL_PLAY = false;
}
