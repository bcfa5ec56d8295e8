package pe.renrorex.printserver;

public final class BuildConfig {
    public static final String APPLICATION_ID = "pe.renrorex.printserver";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.0.29";
    public static final int VERSION_CODE = 30;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
