package app.brivirix.mobile;

/**
 * Build configuration constants.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "app.brivirix.mobile";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.1.1";
}
