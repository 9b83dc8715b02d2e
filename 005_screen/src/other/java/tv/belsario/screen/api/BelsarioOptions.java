package tv.belsario.screen.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import tv.belsario.screen.metrics.MetricsAdapter;
import tv.belsario.utils.JSONUtils;

/**
 * BelsarioOptions class contains the options that can be tweaked in using the Belsario SDK
 *
 */
public final class BelsarioOptions {


    /* ************************************************
     * Options that tweak the behavior of various aspects of the SDK
     * ************************************************
     */

    /* Custom attributes handed to the metrics adapter */
    @Nullable
    private JSONObject customMetricsAttributes;

    /* Whether the SDK should initialize in the background */
    private boolean shouldInitInBackground = false;

    /* ************************************************
     * Options specific to logging
     * ************************************************
     */
    public enum LoggingPreference {
        /* No logs */
        DISABLE,
        /* Logs at INFO level and above */
        ENABLE_INFO_LEVEL,
        /* Logs at VERBOSE level and above */
        ENABLE_VERBOSE_LEVEL
    }

    /**
     * DISABLE by default, so bare Builder options log nothing unless set here or overridden by
     * Belsario's legacy logging calls.
     */
    @NonNull
    private LoggingPreference loggingPreference = LoggingPreference.DISABLE;

    /* ************************************************
     * Constructor
     * ************************************************
     */
    private BelsarioOptions() {

    }

    /* ************************************************
     * Accessors
     * ************************************************
     */

    @Nullable
    public JSONObject getCustomMetricsAttributes() {
        return customMetricsAttributes;
    }

    /**
     * Creates an empty object on first use and merges into it. The merged result goes to the
     * MetricsAdapter singleton at once; the Builder setter only stores its argument.
     */
    public void addCustomMetricsAttributes(@NonNull JSONObject customMetricsAttributes) {
        if(null == this.customMetricsAttributes){
            this.customMetricsAttributes = new JSONObject();
        }
        this.customMetricsAttributes = JSONUtils.merge(this.customMetricsAttributes, customMetricsAttributes);
        MetricsAdapter.getInstance().setCustomAttributes(this.customMetricsAttributes);
    }

    public boolean shouldInitInBackground() {
        return shouldInitInBackground;
    }

    @NonNull
    public LoggingPreference getLoggingPreference() {
        return loggingPreference;
    }

    /**
     * Package-private so that only Belsario can override the preference after build.
     */
    void setLoggingPreference(@NonNull LoggingPreference loggingPreference) {
        this.loggingPreference = loggingPreference;
    }

    /* ************************************************
     * Builder class that builds BelsarioOptions object
     * ************************************************
     */
    static public class Builder {

        @NonNull
        private final BelsarioOptions options;

        public Builder() {
            options = new BelsarioOptions();
        }

        /**
         * Stores the caller's object reference and replaces any earlier attributes; MetricsAdapter
         * is not notified here.
         */
        @NonNull
        public Builder setCustomMetricsAttributes(@NonNull JSONObject attributes) {
            options.customMetricsAttributes = attributes;
            return this;
        }

        @NonNull
        public Builder setShouldInitInBackground(boolean shouldInitInBackground) {
            options.shouldInitInBackground = shouldInitInBackground;
            return this;
        }

        @NonNull
        public Builder setLoggingPreference(@NonNull BelsarioOptions.LoggingPreference loggingPreference) {
            options.loggingPreference = loggingPreference;
            return this;
        }

        /**
         * Returns the same instance every time, so setters called after build still change options
         * already handed out.
         */
        @NonNull
        public BelsarioOptions build() {
            return this.options;
        }
    }

    @Override
    public String toString() {
        return "BelsarioOptions{" +
                "customMetricsAttributes=" + customMetricsAttributes +
                ", shouldInitInBackground=" + shouldInitInBackground +
                ", loggingPreference=" + loggingPreference +
                '}';
    }
}
