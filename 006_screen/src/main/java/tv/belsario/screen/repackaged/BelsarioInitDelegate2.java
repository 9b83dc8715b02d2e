/*
 * Guards the SDK initialization call before handing it to the wrapped delegate. initialize rejects
 * invalid arguments, then uses the shared InitDelegateState to refuse a repeat call once the SDK
 * is initialized. Only a first valid call marks the guard as begun and forwards to super.
 */
package tv.belsario.screen.repackaged;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.utils.ICommandCallback;

@SuppressLint("LongLogTag")
public class BelsarioInitDelegate2 extends InitDelegateExtension {
    /**
     * The constructor which wraps the Delegate Extension with a base Delegate which must be non null.
     */
    public BelsarioInitDelegate2(@NonNull InitDelegate delegate, @NonNull InitDelegateState state) {
        super(delegate, state);
    }

    //////////////////////////////////////////
    // Overrides
    //////////////////////////////////////////

    @Override
    public void initialize(@NonNull Application application, @NonNull String appId, @NonNull IAppAdapter appAdapter, @NonNull BelsarioOptions options, @NonNull ICommandCallback<Void> callback) {
        // The @NonNull annotations are not enforced at runtime, so nulls are checked explicitly.
        // Invalid input returns without invoking the callback.
        boolean validateSuccess = validateInitArgs(application, appId, appAdapter, options);
        if (!validateSuccess) return;

        // Ensure that the Belsario SDK isn't already initialized
        if (state.isInitialized()) {
            Log.w("VZBSDK_BelsarioInitDelegate", "Ignoring duplicate Belsario SDK initialization API call");
            // The duplicate is reported to the guard, and the callback is not invoked.
            state.getGuard().onDuplicateCall();
            return;
        } else {
            // begin runs before super.initialize, marking the start of the first accepted
            // initialization.
            state.getGuard().begin();
        }

        // delegate to super
        super.initialize(application, appId, appAdapter, options, callback);
    }

    /**
     * Validate arguments passed to the init API
     */
    public final boolean validateInitArgs(Application application, String appId, IAppAdapter appAdapter, BelsarioOptions belsarioSDKOptions) {
        // The checks run in order and stop at the first failure, so only that one error is logged.
        if (application == null) {
            Log.e("VZBSDK_BelsarioInitDelegate", "API USAGE ERROR - Init API must not be called with a null Application reference.");
            return false;
        }

        // TextUtils.isEmpty rejects both a null and a zero-length app id.
        if (TextUtils.isEmpty(appId)) {
            Log.e("VZBSDK_BelsarioInitDelegate", "API USAGE ERROR - Init API must not be called with an empty app Id.");
            return false;
        }

        if (appAdapter == null) {
            Log.e("VZBSDK_BelsarioInitDelegate", "API USAGE ERROR - Init API must not be called with a null IAppAdapter reference.");
            return false;
        }

        if (belsarioSDKOptions == null) {
            Log.e("VZBSDK_BelsarioInitDelegate", "API USAGE ERROR - Init API must not be called with a null BelsarioOptions reference.");
            return false;
        }

        return true;
    }

}
