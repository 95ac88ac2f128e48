package com.belratro.splash;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean("true");
  public final static String APPLICATION_ID = "com.belratro.splash";
  public final static String BUILD_TYPE = "debug";
  public final static int VERSION_CODE = 21;
  public final static String VERSION_NAME = "2.0.13";
}
