package tv.belsario.screen.ui;

final public class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean SHOULD_INCLUDE_DEBUG_CODE = false;
    public static final String LIBRARY_PACKAGE_NAME = "tv.belsario.screen.ui";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.1.1";
    public static final int VERSION_CODE = 1;
}
