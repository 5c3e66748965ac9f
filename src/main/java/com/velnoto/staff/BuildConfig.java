package com.velnoto.staff;

public final class BuildConfig {
    public static final String APP_NAME = "Shopdesk It Demo";
    public static final String APPLICATION_ID = "bd.shopdesk.it.demo";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String DEFAULT_SERVER = "https://demo.shopdesk.example";
    public static final String DIRECTORY_URL = "https://it.shopdesk.example/directory.json";
    public static final String CLIENT_ID = "demo";
    public static final String BG_COLOR = "#0b0b0d";
}
