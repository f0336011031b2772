package com.brabefen.editspinner;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean DEBUG_LOG = true;
  public static final String APPLICATION_ID = "com.brabefen.editspinner";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1010000;
  public static final String VERSION_NAME = "1.1.0";
}
