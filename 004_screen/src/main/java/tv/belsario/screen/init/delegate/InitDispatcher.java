package tv.belsario.screen.init.delegate;

import android.app.Application;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * Belsario SDK Screen Initialization: applies the logging preference from the init options, then
 * passes the init call on to the wrapped initializer.
 */
public class InitDispatcher extends BaseInitDelegate {
    /**
     * Constructs the InitDispatcher with the wrapped init delegate and the SDK context object.
     *
     * @param initDelegate The wrapped initializer.
     * @param sdkContext   The BELSARIO SDK runtime context.
     */
    public InitDispatcher(@NonNull ScreenInitDelegate initDelegate, @NonNull InitState sdkContext) {
        super(initDelegate, sdkContext);
    }

    // *************************
    // Logging level application
    // *************************

    private void applyLoggingPreference(BelsarioOptions.LoggingPreference loggingPreference) {
        // Any value other than the two cases below, including one added later, turns logging off.
        // A null preference throws NullPointerException from the switch.
        switch (loggingPreference) {
            default:
                Logger.setLogLevel(Logger.TYPE.NONE);
                break;
            case ENABLE_INFO_LEVEL:
                Logger.setLogLevel(Logger.TYPE.INFO);
                break;
            case ENABLE_VERBOSE_LEVEL:
                Logger.setLogLevel(Logger.TYPE.VERBOSE);
                break;
        }
    }

    // **********
    // Init logic
    // **********

    @Override
    public void initialize(@NonNull Application application,
                           @NonNull String appId,
                           @NonNull IAppAdapter appAdapter,
                           @NonNull BelsarioOptions options,
                           @NonNull ICommandCallback<Void> callback) {
        // Apply new logging level before going on with init.
        applyLoggingPreference(options.getLoggingPreference());

        // The new level is applied before passing on, so the rest of init logs at it.
        super.initialize(application, appId, appAdapter, options, callback);
    }

}
