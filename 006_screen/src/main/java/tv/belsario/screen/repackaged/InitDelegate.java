package tv.belsario.screen.repackaged;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.utils.ICommandCallback;

/**
 * Base of the init delegate chain. Every delegate built for a chain holds the same
 * InitDelegateState.
 */
public abstract class InitDelegate {

  public static final String LOG_TAG = "VZBSDK_BelsarioInitDelegate";

  @NonNull
  public InitDelegateState state;

  /**
   * State is kept by reference, so changes made through one delegate are seen by the others
   * sharing it.
   */
  public InitDelegate(@NonNull InitDelegateState state) {
    this.state = state;
  }

  /**
   * Initializes the Belsario SDK.
   *
   * @param application The application
   * @param belsarioAppId The Belsario app id
   * @param appAdapter  Application adapter
   * @param belsarioOptions  Belsario options to override default options
   * @param callback    Callback for the result of the init
   */
  public abstract void initialize(@NonNull Application application,
                                  @NonNull String belsarioAppId,
                                  @NonNull IAppAdapter appAdapter,
                                  @NonNull BelsarioOptions belsarioOptions,
                                  @NonNull ICommandCallback<Void> callback);

  /**
   * Prepare for the init.
   *
   * @param application The application
   */
  public abstract void prepare(Application application);

  @Nullable
  public abstract IAppAdapter getAppAdapter();

  public abstract BaseScreenController getBelsarioCore();

  @NonNull
  public InitDelegateState getState() {
    return state;
  }
}
