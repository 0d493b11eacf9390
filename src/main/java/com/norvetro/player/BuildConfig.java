package com.norvetro.player;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norvetro.vk.player";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "jvk";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "1.2.2";
}
