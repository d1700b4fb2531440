package app.galladex.android;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "app.galladex.android";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 62;
    public static final String VERSION_NAME = "0.1.61";
    public static final String GALLADEX_ORIGIN = System.getProperty("galladex.origin", "https://music-service.example");
}
