package com.brisario.mobileprotect;

import hooks.StringDecoder;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = null;
  public static final String LIBRARY_PACKAGE_NAME = null;
  public static final String VERSION_NAME = null;

  static {
    StringDecoder.initFields(BuildConfig.class, 44);
  }
}
