package tv.belsario.screen.init.delegate;

import android.annotation.SuppressLint;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * Belsario App Screen Initialization: base class for custom init delegates that "extend" basic init
 * responsibilities.
 */
@SuppressLint("LongLogTag")
public class BaseInitDelegate extends ScreenInitDelegate {

    /**
     * Initializer that we are wrapping with this invocation context
     */
    @VisibleForTesting
    @NonNull
    public final ScreenInitDelegate wrappedDelegate;

    /**
     * Constructs the delegate with the wrapped init delegate and the SDK context object.
     *
     * @param delegate  The wrapped initializer.
     * @param initState The BELSARIO SDK runtime context.
     */
    public BaseInitDelegate(@NonNull ScreenInitDelegate delegate, @NonNull InitState initState) {
        // Each wrapper forwards to the delegate it wraps, forming a chain that ends at a delegate
        // that is not a BaseInitDelegate.
        super(initState);
        wrappedDelegate = delegate;
    }

    /**
     * By default every step is forwarded. Subclasses override a step and call super to continue
     * down the chain.
     */
    @Override
    public void prepare(@NonNull Application application) {
        wrappedDelegate.prepare(application);
    }

    @Nullable
    @Override
    public IAppAdapter getAppAdapter() {
        return wrappedDelegate.getAppAdapter();
    }

    @Override
    public void initialize(@NonNull Application application,
                           @NonNull String appId,
                           @NonNull IAppAdapter appAdapter,
                           @NonNull BelsarioOptions options,
                           @NonNull ICommandCallback<Void> callback) {
        wrappedDelegate.initialize(application, appId, appAdapter, options, callback);
    }

    /**
     * A dev utility for logging out the chain of delegates that are responsible for init process.
     * This method recursively descends the chain and logs every step of it.
     */
    public void logDelegateChain() {
        // Logs the outermost delegate first. A chain InitStarter → InitDispatcher → core logs two
        // "Extension" lines, then one "Core Impl" line.
        Logger.v(TAG, String.format("[Init Delegate Extension] %s", getClass().getSimpleName()));
        // Recursion stops at the first wrapped delegate that is not a BaseInitDelegate.
        if (wrappedDelegate instanceof BaseInitDelegate) {
            ((BaseInitDelegate) wrappedDelegate).logDelegateChain();
        }
        else {
            Logger.v(TAG, String.format("[Init Delegate Core Impl] %s", wrappedDelegate.getClass().getSimpleName()));
        }
    }

}
