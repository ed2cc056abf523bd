package com.ralnotor.troposphere.mycme;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "com.ralnotor.troposphere.mycme";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 1938;

  public static final String VERSION_NAME = "6.6.0.1938";
}
