package tv.belsario.utils;

import android.content.Context;

/**
 * Holds the application context that the static helpers of this package read (e.g.
 * NetworkUtils).
 */
public class UtilsManager {

    private static Context sContext;

    /**
     * Keeps the application context of the given context; a later call replaces it.
     */
    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        sContext = appContext != null ? appContext : context;
    }

    /**
     * The context given to init, or null before init is called.
     */
    public static Context getContext() {
        return sContext;
    }
}
