/*
 * A screen controller that keeps nothing from the context it is given, has an empty post-config
 * hook, and only defers foreground and background changes to the base controller.
 */
package tv.belsario.screen.model.ftv;

import android.content.Context;

import tv.belsario.screen.controller.screen.base.BaseScreenController;

/**
 * Class which does nothing beyond the base controller's behaviour
 *
 */
public class FTVController extends BaseScreenController {

    private static final String LOG_TAG = "VZBSDK_FTVController";

    public FTVController(Context applicationContext) {

    }

    @Override
    public void initPostConfig() {

    }

    @Override
    public void onForeground() {
        super.onForeground();

    }

    @Override
    public void onBackground() {
        super.onBackground();

    }

}
