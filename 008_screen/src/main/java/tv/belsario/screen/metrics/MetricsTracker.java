/*
 * Gates and sends screen playback analytics through a static metrics adapter. init binds the
 * metrics singleton, and enable or disable toggles a flag. Each track method returns early unless
 * both are set. When they are, it fills a property bag, including whether the video was started
 * through the sync link, and logs one event.
 */
package tv.belsario.screen.metrics;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.IMetrics;
import tv.belsario.metrics.Metrics;
import tv.belsario.metrics.PropertyObject;
import tv.belsario.screen.device.ScreenController;
import tv.belsario.utils.Logger;

public class MetricsTracker {

    private static final String TAG = MetricsTracker.class.getName();
    /**
     * Stays null until init runs. isEnabled checks it, so track calls made before init, even after
     * enable, do nothing.
     */
    private static IMetrics metrics = null;
    private static boolean trackingEnabled = false;

    public static void init()
    {
        metrics = Metrics.getInstance();
        metrics.init(false);
        Logger.d(TAG, "Metrics adapter initialized");
    }

    public static void enable()
    {
        trackingEnabled = true;
    }

    public static void disable()
    {
        trackingEnabled = false;
    }

    public static boolean isEnabled()
    {
        // Both conditions are needed. Calling enable without init would otherwise let the track
        // methods call log on a null adapter.
        if (null != metrics && trackingEnabled)
            return true;

        return false;
    }

    /**
     * Position, duration and percentage arrive as strings and are stored unchanged under their
     * keys, with no parsing or range check here.
     */
    public static void trackScreenTVViewDuration(String videoId, String videoTitle,
                                                 String position, String duration,
                                                 String viewedPercentage)
    {
        if (!isEnabled())
            return;

        boolean value;
        PropertyObject props = new PropertyObject();

        // Determine if the user is viewlaunching/viewsharing
        value = ScreenController.getInstance().syncManager.isVideoStartedFromSync(videoId);
        props.put(PropertyObject.PropertyKeys.IS_VIDEO_LAUNCHED_FROM_PHONE, value);

        props.put(PropertyObject.PropertyKeys.VIDEO_ID, videoId);
        props.put(PropertyObject.PropertyKeys.VIDEO_TITLE, videoTitle);
        props.put(PropertyObject.PropertyKeys.VIDEO_POSITION_MS, position);
        props.put(PropertyObject.PropertyKeys.VIDEO_DURATION_MS, duration);
        props.put(PropertyObject.PropertyKeys.VIDEO_POSITION_4XMIN, viewedPercentage);

        metrics.log(Metrics.Event.SCREEN_TV_VIEW_DURATION, props);
        Logger.d(TAG, "trackScreenTVViewDuration");
    }

    public static void trackScreenAdView(String videoId, String adId, String duration)
    {
        if (!isEnabled())
            return;

        // Determine if the user is viewlaunching/viewsharing
        boolean value = ScreenController.getInstance().syncManager.isVideoStartedFromSync(videoId);
        PropertyObject props = new PropertyObject();
        props.put(PropertyObject.PropertyKeys.IS_VIDEO_LAUNCHED_FROM_PHONE, value);

        // Ad events also carry the device type from config, which view-duration events do not
        // include.
        props.put(PropertyObject.PropertyKeys.SCREEN_DEVICE_TYPE, ConfigManager.getInstance().getDeviceType());
        props.put(PropertyObject.PropertyKeys.AD_ID, adId);
        props.put(PropertyObject.PropertyKeys.AD_DURATION, duration);

        metrics.log(Metrics.Event.SCREEN_AD_VIEW, props);
        Logger.d(TAG, "trackScreenAdView");
    }
}
