package tv.belsario.screen.init.delegate;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.utils.ICommandCallback;

/**
 * Belsario App Screen Initialization: Base class for various types of initializers
 */
public abstract class ScreenInitDelegate {

    /**
     * One log tag shared by every delegate in the chain.
     */
    protected static final String TAG = "VZBSDK_BelsarioInitDelegate";

    /**
     * Holds the BELSARIO SDK runtime context
     */
    @NonNull
    protected InitState sdkContext;

    // ******************
    // Lifecycle handling
    // ******************

    /**
     * Constructs the initialization delegate with provided context
     * @param initState The BELSARIO SDK runtime context.
     */
    public ScreenInitDelegate(@NonNull InitState initState) {
        // The same InitState is passed to every delegate in a chain. InitStarter reads
        // isInitialized() and the tracker from it.
        sdkContext = initState;
    }

    // **************
    // Initialization
    // **************

    /**
     * Init logic for preparing the BELSARIO SDK to work.
     */
    public abstract void prepare(Application application);

    /**
     * Base type for signalling a { @link IAppAdapter} to the initialization mechanism.
     * @return The { @link IAppAdapter} reference.
     */
    @Nullable
    public abstract IAppAdapter getAppAdapter();

    /**
     * Notifies the receiver that the app has requested BELSARIO SDK initialization.
     *
     * @param application The app's { @link Application} instance.
     * @param appId       The app ID.
     * @param appAdapter  An adapter that implements a set of methods declared by
     *                    {@link IAppAdapter} and is required for the correct
     *                    operation of the SDK.
     * @param options     Used for passing extra details to the BELSARIO SDK
     *                    initializer.
     * @param callback    The callback to be invoked when the initialization is completed.
     */
    public abstract void initialize(@NonNull Application application,
                                    @NonNull String appId,
                                    @NonNull IAppAdapter appAdapter,
                                    @NonNull BelsarioOptions options,
                                    @NonNull ICommandCallback<Void> callback);

    // ******
    // Getter
    // ******

    /**
     * Returns the SDK context.
     *
     * @return the SDK context
     */
    @NonNull
    public InitState getSdkContext() {
        // Never null; it is set once in the constructor.
        return sdkContext;
    }

}
