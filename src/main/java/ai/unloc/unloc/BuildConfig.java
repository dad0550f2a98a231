package ai.unloc.unloc;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ai.unloc.unloc";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2005;
  public static final String VERSION_NAME = "4.8.3";
}
