package com.calranor.redlynx.pixtel.premium.trialsfrontier;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calranor.redlynx.pixtel.premium.trialsfrontier";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Android";
  public static final int VERSION_CODE = 555;
  public static final String VERSION_NAME = "7.9.0";
}
