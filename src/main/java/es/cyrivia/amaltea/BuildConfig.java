package es.cyrivia.amaltea;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "es.cyrivia.amaltea";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm64";
  public static final int VERSION_CODE = 108063;
  public static final String VERSION_NAME = "1.8.6";
}
