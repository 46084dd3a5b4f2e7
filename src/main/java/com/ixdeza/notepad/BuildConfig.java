package com.ixdeza.notepad;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixdeza.notepad";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "appgallery";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.3";
  public static final boolean SUPPORT_PAYMENTS_ENABLED = false;
}
