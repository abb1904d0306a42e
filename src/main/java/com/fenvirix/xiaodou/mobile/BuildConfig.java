package com.fenvirix.xiaodou.mobile;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.fenvirix.xiaodou.mobile";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 29;

    public static final String VERSION_NAME = "HDY V1.0.7";
    public static final String WORKBENCH_URL = "https://preview.workbench.example/mobile-workbench/?surface=pwa-sync-v3&build=20260923.64";

    public static final Boolean REMINDER_FIXTURE_ENABLED = false;
}
