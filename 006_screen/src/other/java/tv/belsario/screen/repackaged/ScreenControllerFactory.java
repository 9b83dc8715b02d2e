/*
 * Factory whose create method always returns a new ATVController as the BaseScreenController and
 * logs that class name; each call makes a separate instance, whatever the caller.
 */
package tv.belsario.screen.repackaged;

import android.annotation.SuppressLint;
import android.util.Log;

/**
 * Factory that creates the {@link BaseScreenController} instance.
 */
@SuppressLint("LongLogTag")
public class ScreenControllerFactory {

    public static final String TAG = "VZBSDK_ScreenControllerFactory";

    public static BaseScreenController create() {

        BaseScreenController screenController = new ATVController();
        Log.v(TAG, "Created screen controller " + ATVController.class.getSimpleName());
        return screenController;
    }
}
