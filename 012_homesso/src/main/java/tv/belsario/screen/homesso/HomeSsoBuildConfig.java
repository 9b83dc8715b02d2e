/*
 * Fixed build-time constants identifying this library's package, build type and version, readable
 * by other code without creating an instance.
 */
package tv.belsario.screen.homesso;

/**
 * Build configuration constants for the home SSO library.
 */
public final class HomeSsoBuildConfig {
    /**
     * False here, consistent with the release build type below.
     */
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "tv.belsario.screen.homesso";
    /**
     * Holds the same package string as APPLICATION_ID.
     */
    @Deprecated
    public static final String LIBRARY_PACKAGE_NAME = "tv.belsario.screen.homesso";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "1.0.6-t-play-demo-ad-companion-3";
}
