package tv.belsario.screen.repackaged;

/**
 * Build configuration constants
 */
public final class BuildInfo {
  /**
   * Package name
   */
  public static final String PACKAGE_NAME = "tv.belsario.screen";

  /**
   * Current build type of app
   */
  public static final String BUILD_TYPE = "release";

  /**
   * Debug build flag
   */
  public static final boolean IS_DEBUG = false;

  /**
   * Version Code
   */
  public static final int VERSION_CODE = 24;

  /**
   * Version Name
   */
  public static final String VERSION_NAME = "4.2.6-rc2-presence";

  /**
   * Whether or not SDK is internal
   */
  public static final boolean IS_INTERNAL = false;

}
