package com.drameto.embermeter.installer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.drameto.embermeter.embermeterinstaller";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "installer";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
  public static final long TIMESTAMP = 1527209533017L;
}
