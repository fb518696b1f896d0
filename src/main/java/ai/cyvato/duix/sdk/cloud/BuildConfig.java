package ai.cyvato.duix.sdk.cloud;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ai.cyvato.duix.sdk.cloud";
  public static final String BUILD_TYPE = "release";
  public static final String DEFAULT_HOST = "api.example";
  public static final String DEFAULT_REGION = "zh";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.2.8";
}
