/*
 * Supplies the screen controller for this source set. Each call to create builds a new
 * ATVController, logs its class name, and returns it typed as BaseScreenController.
 */
package tv.belsario.screen.controller.screen.factory;

import android.annotation.SuppressLint;
import android.util.Log;

import tv.belsario.screen.controller.screen.base.BaseScreenController;
import tv.belsario.screen.model.atv.ATVController;

/**
 * Silences the lint check for log tags longer than 23 characters, which this class's tag exceeds.
 */
@SuppressLint("LongLogTag")
public class ScreenControllerFactory {

    // ******
    // Constants
    // ******

    public static final String LOG_TAG = "VZBSDK_ScreenControllerFactory";

    // ******
    // Screen Controller
    // ******

    /*
     * Create the Android TV screen controller
     */
    public static BaseScreenController create() {

        BaseScreenController screenController;

        screenController = new ATVController();

        Log.v(LOG_TAG, "Created screen controller " + screenController.getClass().getSimpleName());

        return screenController;
    }
}
