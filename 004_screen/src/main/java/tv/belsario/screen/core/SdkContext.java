package tv.belsario.screen.core;

import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.json.SyncController;

/**
 * Gives access to the SDK's running parts.
 */
public class SdkContext {

    private static SdkContext instance = null;

    public static synchronized SdkContext getInstance() {
        if (instance == null) {
            instance = new SdkContext();
        }
        return instance;
    }

    /**
     * The sync controller of the current screen controller; null until the screen controller has
     * been initialized, and after it is cleaned up.
     */
    public SyncController getSyncController() {
        return ScreenController.getInstance().syncController;
    }
}
