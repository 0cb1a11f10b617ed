package com.norvetro.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.hublab.vipvpn";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.0.0";

    // Brand-specific build config
    public static final String BRAND_NAME = "VIPVPN";
    public static final String SITE_URL = "https://brand-site.example";
    public static final String DEEPLINK_SCHEME = "vipvpn";
    public static final String UA_MARKER = "vip-84453c0f0d";
}
