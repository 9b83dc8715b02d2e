package tv.belsario.screen;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "tv.belsario.screen";
  @Deprecated
  public static final String APPLICATION_ID = "tv.belsario.screen";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 68;
  public static final String VERSION_NAME = "4.1.8-rc3";
  public static final boolean SHOULD_INCLUDE_DEBUG_CODE = true;
}
