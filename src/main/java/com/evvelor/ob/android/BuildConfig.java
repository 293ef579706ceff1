package com.evvelor.ob.android;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.evvelor.ob.android.debug";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "0.1.1-debug";
    public static final String DEFAULT_SERVER_URL = "https://server.example";
}
