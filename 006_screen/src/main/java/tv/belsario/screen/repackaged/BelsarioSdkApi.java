package tv.belsario.screen.repackaged;

import android.app.Application;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.adapter.BelsarioPlayerAdapter;
import tv.belsario.screen.api.messages.VideoInfo;

/**
 * Entry points of the receiver SDK.
 */
public interface BelsarioSdkApi {
    /**
     * Initializes the SDK using the supplied app ID.
     *
     * @param context  the application.
     * @param appID  the Application ID.
     * @param appAdapter  the application adapter.
     */
    void initialize(@NonNull Application context, @NonNull String appID,
                    @NonNull BelsarioAppAdapter appAdapter);

    /**
     * Initializes the SDK using the supplied options.
     *
     * @param context  the application.
     * @param appIdFieldName  the app ID string.
     * @param appAdapter  the application adapter interface.
     * @param mOptions  the options.
     */
    void initialize(@NonNull Application context, @NonNull String appIdFieldName,
                    @NonNull BelsarioAppAdapter appAdapter, @NonNull BelsarioOptions mOptions);

    /**
     * Sets the player adapter for a video.
     *
     * @param videoInfo  A VideoInfo object that describes what video a player adapter will handle information for.
     * @param playerAdapter  the player adapter.
     */
    void setPlayerAdapter(VideoInfo videoInfo, BelsarioPlayerAdapter playerAdapter);

    /**
     * Resets the player adapter.
     */
    void resetPlayerAdapter();

    /**
     * This method is for debug purposes only. This method enables verbose logging for
     * internal messages in the SDK to be logged for you to debug incidents.
     */
    void enableVerboseLogging();
}
