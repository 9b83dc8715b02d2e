package tv.belsario.screen.init.delegate;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.utils.ICommandCallback;

/**
 * Belsario SDK Screen Initialization: very basic init params check; checks for duplicate init calls.
 */
@SuppressLint("LongLogTag")
public class InitStarter extends BaseInitDelegate {
    /**
     * Constructs the InitStarter with the wrapped init delegate and the SDK context object.
     *
     * @param initDelegate The wrapped initializer.
     * @param sdkContext   The BELSARIO SDK runtime context.
     */
    public InitStarter(@NonNull ScreenInitDelegate initDelegate, @NonNull InitState sdkContext) {
        super(initDelegate, sdkContext);
    }

    // *****************
    // Argument checking
    // *****************

    /**
     * Checks if the arguments passed to init are valid.
     *
     * @param application The app's { @link Application} instance.
     * @param appId       The app ID.
     * @param appAdapter  An adapter that implements a set of methods declared by
     *                    { @link IAppAdapter} and is required for the correct operation of
     *                    the SDK.
     * @param options     Used for passing extra details to the BELSARIO SDK initializer.
     * @return Logs an error and returns false if an argument is missing or empty; otherwise
     * returns true.
     */
    private boolean validateArguments(Application application,
                                      String appId,
                                      IAppAdapter appAdapter,
                                      BelsarioOptions options) {
        // Checked at runtime because @NonNull is not enforced. The callback itself is not checked.
        if (application == null) {
            Log.e(TAG, "API USAGE ERROR - Init API must not be called with a null Application reference.");
            return false;
        }

        // Reject bogus app ID strings
        if (TextUtils.isEmpty(appId)) {
            // Reached for both a null and a zero-length appId.
            Log.e(TAG, "API USAGE ERROR - Init API must not be called with an empty app Id.");
            return false;
        }

        if (appAdapter == null) {
            Log.e(TAG, "API USAGE ERROR - Init API must not be called with a null IAppAdapter reference.");
            return false;
        }

        if (options == null) {
            Log.e(TAG, "API USAGE ERROR - Init API must not be called with a null BelsarioOptions reference.");
            return false;
        }
        return true;
    }


    @Override
    public void initialize(@NonNull Application application,
                           @NonNull String appId,
                           @NonNull IAppAdapter appAdapter,
                           @NonNull BelsarioOptions options,
                           @NonNull ICommandCallback<Void> callback) {
        // Run very basic initialization parameters check
        if (!validateArguments(application, appId, appAdapter, options)) {
            // Invalid arguments end the call here: nothing is forwarded, and the callback is not
            // invoked.
            return;
        }

        // A duplicate call is recorded and dropped, so the callback is not invoked.
        if (sdkContext.isInitialized()) {
            Log.w(TAG, "Ignoring duplicate Belsario SDK initialization API call");
            // Indicate initialization incident for debugging and tests
            sdkContext.getTracker().trackDuplicateInit();
        } else {
            // Indicate initialization incident for debugging and tests
            sdkContext.getTracker().trackInitStart();
            // Only the first accepted call is forwarded down the chain.
            super.initialize(application, appId, appAdapter, options, callback);
        }
    }
}
