package kr.garlarix.browser;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "kr.garlarix.browser";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 38;
    public static final String VERSION_NAME = "0.1.60";
}
