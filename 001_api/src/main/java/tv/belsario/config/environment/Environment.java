package tv.belsario.config.environment;

import android.app.Application;

import tv.belsario.utils.UtilsManager;

/**
 * Sets up the objects shared by the SDK's modules before anything else in init runs.
 */
public class Environment {

    /**
     * Hands the application context to UtilsManager, which the static helpers (NetworkUtils,
     * IDUtils, ConfigLocalStorageManager) read.
     */
    public static void init(Application application) {
        UtilsManager.init(application);
    }
}
