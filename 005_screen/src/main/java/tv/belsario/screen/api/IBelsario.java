package tv.belsario.screen.api;

import android.app.Application;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.adapter.BelsarioPlayerAdapter;
import tv.belsario.screen.api.messages.VideoInfo;

/**
 * Belsario class - the core of Belsario SDK to enable 2-Screen functionality.
 * Use this from the Application's onCreate
 * <pre>
 * {@code
 *      Belsario.getInstance().setApplication(this);
 * }
 * </pre>
 * <p>
 * Use this to initialize Belsario capability
 * <pre>
 * {@code
 *      Belsario.getInstance().initialize(belsarioAppId, appAdapter, options);
 * }
 * </pre>
 * <p>
 * Use this to set PlayerAdapter
 * <pre>
 * {@code
 *      Belsario.getInstance().setPlayerAdapter(videoInfo, playerAdapter);
 * }
 * </pre>
 * <p>
 * Use this to reset PlayerAdapter
 * <pre>
 * {@code
 *      Belsario.getInstance().resetPlayerAdapter();
 * }
 * </pre>
 *
 */
public interface IBelsario {

    /**
     * Belsario fills in default options here and delegates to the four-argument form.
     */
    void initialize(@NonNull Application application,
                    @NonNull String belsarioAppID,
                    @NonNull BelsarioAppAdapter appAdapter);

    void initialize(@NonNull Application application,
                    @NonNull String belsarioAppID,
                    @NonNull BelsarioAppAdapter appAdapter,
                    @NonNull BelsarioOptions belsarioOptions);

    /**
     * Belsario logs and ignores a null argument instead of throwing, so a bad call leaves the
     * current adapter unchanged.
     */
    void setPlayerAdapter(VideoInfo videoInfo,
                          BelsarioPlayerAdapter playerAdapter);

    void resetPlayerAdapter();

    void enableVerboseLogging();
}
