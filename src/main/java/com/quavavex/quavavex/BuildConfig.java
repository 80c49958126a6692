package com.quavavex.quavavex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quavavex.camblyes";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "spanish";
  public static final int VERSION_CODE = 97;
  public static final String VERSION_NAME = "2.11.4";
}
