package com.rennemex.mncviewer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.rennemex.mncviewer";
  public static final String BUILD_TYPE = "release";
  public static final String FILES_AUTHORITY = "com.rennemex.mncviewer.shareprovider";
  public static final int VERSION_CODE = 20211228;
  public static final String VERSION_NAME = "2.2.3";
}
