package tv.belsario.screen.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import tv.belsario.screen.repackaged.MetricsAdapter;
import tv.belsario.utils.JSONUtils;

/**
 * Configuration options for Belsario SDK.
 * <p>
 * Builder is present inside this class for setting the options.
 */
public final class BelsarioOptions {

    // Stores custom metrics attributes
    @Nullable
    public JSONObject customMetricsAttributes;

    // App intends to initialize sdk init in background
    public boolean shouldInitInBackground;

    // Proxy host for config service
    @Nullable
    public String configServiceProxyHost;

    // Logging preference
    @NonNull
    public LoggingPreference loggingPreference = LoggingPreference.DISABLE;

    /**
     * BelsarioOptions.
     */
    public BelsarioOptions() {
        // Defaults are foreground init, no proxy host, and logging DISABLE.
        shouldInitInBackground = false;
        configServiceProxyHost = null;
    }

    /**
     * Returns the custom metrics attributes set in the options; a null
     * value means that no key/values have been set.
     *
     * @return the custom metrics attributes
     */
    @Nullable
    public JSONObject getCustomMetricsAttributes() {
        return customMetricsAttributes;
    }

    /**
     * Merges the given attributes into the custom metrics attributes and passes
     * the result on to the metrics adapter.
     *
     * @param customMetricsAttributes the custom metrics attributes to be added
     */
    public void addCustomMetricsAttributes(@NonNull JSONObject customMetricsAttributes) {
        // A fresh object gives the merge a non-null base on the first call.
        if (this.customMetricsAttributes == null) {
            this.customMetricsAttributes = new JSONObject();
        }

        // The field is replaced by the merge result. The whole accumulated set, not just the new
        // keys, goes to the metrics adapter on every call.
        this.customMetricsAttributes = JSONUtils.merge(this.customMetricsAttributes, customMetricsAttributes);
        // Pass the merged attributes to the metrics adapter
        MetricsAdapter.getInstance().addCustomAttributes(this.customMetricsAttributes);
    }

    /**
     * Returns whether the app wants to initialize the Belsario sdk in background thread
     * @return true if Belsario sdk is initialized in background thread
     *         false otherwise
     */
    public boolean shouldInitInBackground() {
        return shouldInitInBackground;
    }

    @NonNull
    public LoggingPreference getLoggingPreference() {
        return loggingPreference;
    }

    @Nullable
    public String getConfigServiceProxyHost() {
        return configServiceProxyHost;
    }

    /**
     * Sets the logging pref for option levels
     * @param loggingPreference  logging levels
     */
    public void setLoggingPreference(@NonNull LoggingPreference loggingPreference) {
        this.loggingPreference = loggingPreference;
    }

    /**
     * Different log preference of belsario
     */
    public enum LoggingPreference {
        DISABLE,
        ENABLE_INFO_LEVEL,
        ENABLE_VERBOSE_LEVEL
    }

    @NonNull
    @Override
    public String toString() {
        // Includes the full custom attributes object, so its contents appear wherever this string
        // is logged.
        return "BelsarioOptions{" +
                "customMetricsAttributes=" + customMetricsAttributes +
                ", shouldInitInBackground=" + shouldInitInBackground +
                ", configServiceProxyHost=" + configServiceProxyHost +
                ", loggingPreference=" + loggingPreference +
                '}';
    }

    /**
     * Builder implementation of {@link BelsarioOptions}.
     */
    public static class Builder {

        @NonNull
        public final BelsarioOptions options;

        /**
         * One options object is created per builder, and every setter writes into that same
         * object.
         */
        public Builder() {
            options = new BelsarioOptions();
        }

        /**
         * Sets the custom metrics attributes.
         *
         * @param customMetricsAttributes the custom metrics attributes
         * @return The builder for {@link BelsarioOptions}
         */
        @NonNull
        public Builder setCustomMetricsAttributes(@NonNull JSONObject customMetricsAttributes) {
            // Stores the caller's object itself, so later changes to it also show through the
            // options.
            options.customMetricsAttributes = customMetricsAttributes;
            return this;
        }

        /**
         * Sets to init Belsario sdk in background thread
         * @param shouldInitInBackground should init Belsario sdk in background thread true/false
         * @return the Builder
         */
        @NonNull
        public Builder setShouldInitInBackground(boolean shouldInitInBackground) {
            options.shouldInitInBackground = shouldInitInBackground;
            return this;
        }

        /**
         * Sets the logging level
         *
         * @param loggingPreference the logging level to be enabled
         * @return the builder for {@link BelsarioOptions}
         */
        @NonNull
        public Builder setLoggingPreference(@NonNull LoggingPreference loggingPreference) {
            options.loggingPreference = loggingPreference;
            return this;
        }

        /**
         * Sets the config service proxy host value
         * @param configServiceProxyHost config service proxy host
         * @return the builder for {@link BelsarioOptions}
         */
        @NonNull
        public Builder setConfigServiceProxyHost(@Nullable String configServiceProxyHost) {
            options.configServiceProxyHost = configServiceProxyHost;
            return this;
        }

        /**
         * Returns a {@link BelsarioOptions} for the current {@link Builder}.
         *
         * @return a BelsarioOptions instance.
         */
        @NonNull
        public BelsarioOptions build() {
            // Returns the same instance each time. Setters called after build change options that
            // have already been handed out.
            return options;
        }
    }

}
