package com.alvonia.insight.pokefit;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.alvonia.insight.pokefit";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pokemongo";
  public static final int VERSION_CODE = 2019102802;
  public static final String VERSION_NAME = "1.4.0";
}
