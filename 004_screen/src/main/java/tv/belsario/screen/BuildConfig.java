package tv.belsario.screen;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tv.belsario.screen";
  public static final @Deprecated String LIBRARY_PACKAGE_NAME = "tv.belsario.screen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 74;
  public static final String VERSION_NAME = "4.2.5-rc8-x-messages";
  public static final boolean IS_INTERNAL = false;
}
