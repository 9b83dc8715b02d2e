package tv.belsario.config.controller;

import android.content.Context;
import android.content.SharedPreferences;

import tv.belsario.utils.UtilsManager;

/**
 * Key/value store of the config module, kept in the app's shared preferences so values outlive
 * the process. It needs the context given to UtilsManager.init.
 */
public class ConfigLocalStorageManager {

    private static final String PREFERENCES_NAME = "tv.belsario.config";

    public void putInDB(String parameter, String value) {
        getPreferences().edit().putString(parameter, value).apply();
    }

    /**
     * Returns null for a parameter that was never stored.
     */
    public String getFromDB(String parameter) {
        return getPreferences().getString(parameter, null);
    }

    private SharedPreferences getPreferences() {
        return UtilsManager.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
