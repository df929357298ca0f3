package com.evdarix.lib.pdfreader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evdarix.lib.pdfreader";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "2.0.1";
  public static final String PACKAGE_HASH = null;
  public static final boolean DEBUG_PDF_READER = false;
}
