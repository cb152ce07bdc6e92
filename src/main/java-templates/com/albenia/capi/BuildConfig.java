package com.albenia.capi;

/**
 * Compile-time constants for the release build.
 */
public final class BuildConfig {
    public static final String BACKEND_URL = "${backend.url}";

    public static final String VERSION_NAME = "1.3";

    public static final int VERSION_CODE = 4;

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.albenia.capi";

    public static final String BUILD_TYPE = "release";
}
