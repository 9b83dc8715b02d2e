package tv.belsario.screen.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/*
  Help companies to configure their apps based on multiple parameters
 */
public final class BelsarioOptions {

    // By default, when companies do not specify, it will be the productionMode
    @Deprecated
    private boolean isProduction = true;

    // Whether we should use the auto generated device IP channel for sync messaging
    @Deprecated
    private boolean useDeviceIPSyncChannel = true;

    // Whether we should initialize the Belsario SDK's in the background of app (like in a VideoPlayerActivity's onCreate())
    private boolean shouldInitInBackground;

    // List of metrics attributes emitted with each metrics event
    @Nullable
    private JSONObject customMetricsAttributes;

    // Logging preference
    @NonNull
    private LoggingPreference loggingPreference = LoggingPreference.DISABLE;

    /**
     * Logging preference configuration.
     *
     * DISABLE              - No logs
     * ENABLE_INFO_LEVEL    - Info level logs + warning + error
     * ENABLE_VERBOSE_LEVEL - Verbose + Debug + Info + warning + error
     */

    public enum LoggingPreference {
        DISABLE,
        ENABLE_INFO_LEVEL,
        ENABLE_VERBOSE_LEVEL
    }

    /**
     * Private so instances come only from Builder. Defaults: production on, device IP sync channel
     * on, background init off, logging disabled.
     */
    private BelsarioOptions() {}

    /**********************************************************************************************
     * Getters
     **********************************************************************************************/
    public boolean isProduction() {
        return isProduction;
    }

    /**
     * Same effect as setIsProduction and Builder.enableProduction.
     */
    @Deprecated
    public void enableProduction(boolean isProduction) {
        this.isProduction = isProduction;
    }

    @Deprecated
    public void setIsProduction(boolean isProduction) {
        this.isProduction = isProduction;
    }

    public boolean useDeviceIPSyncChannel() {
        return this.useDeviceIPSyncChannel;
    }

    @Deprecated
    public void setUseDeviceIPSyncChannel(boolean useDeviceIPSyncChannel) {
        this.useDeviceIPSyncChannel = useDeviceIPSyncChannel;
    }

    /**
     * False unless set through the Builder; the built object has no setter for it.
     */
    public boolean shouldInitInBackground() {
        return shouldInitInBackground;
    }

    @Nullable
    public JSONObject getCustomMetricsAttributes() {
        return customMetricsAttributes;
    }

    @Deprecated
    public void setCustomMetricsAttributes(@NonNull JSONObject customMetricsAttributes) {
        this.customMetricsAttributes = customMetricsAttributes;
    }

    @NonNull
    public LoggingPreference getLoggingPreference() {
        return this.loggingPreference;
    }

    /**
     * Package-private. Belsario.init uses it to apply the legacy logging calls to the options passed
     * in.
     */
    void setLoggingPreference(@NonNull LoggingPreference loggingPreference) {
        this.loggingPreference = loggingPreference;
    }

    /**********************************************************************************************
     * Inner builder class
     **********************************************************************************************/

    public static class Builder {

        private BelsarioOptions options;

        public Builder() {
            this.options = new BelsarioOptions();
        }

        @NonNull
        public Builder enableProduction(boolean isProduction) {
            this.options.isProduction = isProduction;
            return this;
        }

        @NonNull
        public Builder setUseDeviceIPSyncChannel(boolean useDeviceIPSyncChannel) {
            this.options.useDeviceIPSyncChannel = useDeviceIPSyncChannel;
            return this;
        }

        @NonNull
        public Builder setShouldInitInBackground(boolean shouldInitInBackground) {
            this.options.shouldInitInBackground = shouldInitInBackground;
            return this;
        }

        @NonNull
        public Builder setCustomMetricsAttributes(@NonNull JSONObject customMetricsAttributes) {
            this.options.customMetricsAttributes = customMetricsAttributes;
            return this;
        }

        @NonNull
        public Builder setLoggingPreference(@NonNull LoggingPreference loggingPreference) {
            this.options.loggingPreference = loggingPreference;
            return this;
        }

        @NonNull
        public BelsarioOptions build() {
            // Returns the same object the Builder has been mutating, not a copy. Setters called
            // after build() change options already handed out, and repeated build() calls return
            // one instance.
            return this.options;
        }

    }

    /**********************************************************************************************
     * Printing the object
     **********************************************************************************************/
    @Override
    public String toString() {
        return "BelsarioOptions{" +
                "isProduction=" + isProduction +
                ", useDeviceIPSyncChannel=" + useDeviceIPSyncChannel +
                ", customMetricsAttributes=" + customMetricsAttributes +
                ", loggingPreference=" + loggingPreference +
                '}';
    }
}
