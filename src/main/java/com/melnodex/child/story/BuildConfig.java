package com.melnodex.child.story;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melnodex.games.pushbox.mi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "xiaomiXiaomisdk";
  public static final int VERSION_CODE = 1002;
  public static final String VERSION_NAME = "1.0.02";
  public static final String FLAVOR_channel = "xiaomi";
  public static final boolean ABROAD = false;
  public static final boolean TT_AD = true;
  public static final boolean AD_ENABLE = true;
  public static final String FLAVOR_sdk = "xiaomisdk";
}
