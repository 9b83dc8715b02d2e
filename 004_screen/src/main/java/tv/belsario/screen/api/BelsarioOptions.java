package tv.belsario.screen.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Holds init settings. Defaults are production on, device IP sync on, no background init, no
 * custom attributes and logging disabled.
 */
@SuppressWarnings("unused")
public final class BelsarioOptions {

    /**
     * Enumeration for the available logging levels.
     * By default, the logging preference is set to {@link #DISABLE}.
     * Logging can be enabled through {@link BelsarioOptions.Builder#setLoggingPreference(LoggingPreference)}.
     */
    public enum LoggingPreference {
        /**
         * Disable logging.
         */
        DISABLE,
        /**
         * Enable logging with info level (warning, error, info).
         */
        ENABLE_INFO_LEVEL,
        /**
         * Enable logging with verbose level (warning, error, info, verbose).
         */
        ENABLE_VERBOSE_LEVEL
    }

    /**
     * The deprecated setters on the object still write these fields, so an options object can
     * change after build.
     */
    @Deprecated
    private boolean production = true;

    @Deprecated
    private boolean useDeviceIpSync = true;

    private boolean initInBackground = false;

    @Nullable
    private JSONObject customMetricsAttributes;

    @NonNull
    private LoggingPreference loggingPreference = LoggingPreference.DISABLE;

    // Proxy host for config service
    @Nullable
    private String configServiceProxyHost;

    private BelsarioOptions() {
        // Prevent externally instantiating
    }

    /**
     * @return true if the app is running against the production environment
     */
    public boolean isProduction() {
        return production;
    }

    /**
     * @deprecated Use {@link Builder#enableProduction(boolean)} instead.
     */
    @Deprecated
    public void enableProduction(boolean isProduction) {
        this.production = isProduction;
    }

    /**
     * @deprecated Use {@link Builder#enableProduction(boolean)} instead.
     */
    @Deprecated
    public void setIsProduction(boolean isProduction) {
        this.production = isProduction;
    }

    /**
     * @return true if app wants to communicate with devices on the same network as the SDK
     */
    public boolean useDeviceIPSyncChannel() {
        return useDeviceIpSync;
    }
    /**
     * @deprecated Use {@link Builder#setUseDeviceIPSyncChannel(boolean)} instead.
     */
    @Deprecated
    public void setUseDeviceIPSyncChannel(boolean useDeviceIpSync) {
        this.useDeviceIpSync = useDeviceIpSync;
    }

    /**
     * Set only through the builder; there is no setter on the object itself.
     */
    public boolean shouldInitInBackground() {
        return initInBackground;
    }

    /**
     * @return custom metrics attributes set using {@link #setCustomMetricsAttributes(JSONObject)}
     */
    @Nullable
    public JSONObject getCustomMetricsAttributes() {
        return customMetricsAttributes;
    }

    /**
     * @deprecated Use {@link Builder#setCustomMetricsAttributes(JSONObject)} instead.
     */
    @Deprecated
    public void setCustomMetricsAttributes(@NonNull JSONObject attributes) {
        this.customMetricsAttributes = attributes;
    }

    /**
     * @return what {@link LoggingPreference} is set for logging
     */
    public @NonNull LoggingPreference getLoggingPreference() {
        return loggingPreference;
    }

    /**
     * @return the config service proxy host, or null when the default config service is used
     */
    @Nullable
    public String getConfigServiceProxyHost() {
        return configServiceProxyHost;
    }

    /**
     * Package-private so that Belsario.init can apply the choice made through Belsario.enableLogging
     * and the related methods, replacing the builder's value.
     */
    void setLoggingPreference(@NonNull LoggingPreference loggingPreference) {
        this.loggingPreference = loggingPreference;
    }

    @Override
    public String toString() {
        return "BelsarioOptions{" +
                "isProduction=" + production +
                ", useDeviceIPSyncChannel=" + useDeviceIpSync +
                ", customMetricsAttributes=" + customMetricsAttributes +
                ", configServiceProxyHost=" + configServiceProxyHost +
                ", loggingPreference=" + loggingPreference +
                '}';
    }

    /**
     * Builder class for building {@link BelsarioOptions} objects.
     * <p>
     * Example:
     * <pre>{@code
     *  new BelsarioOptions.Builder()
     *                 .enableProduction(true)
     *                 .setUseDeviceIPSyncChannel(true)
     *                 .setCustomMetricsAttributes(...)
     *                 .setLoggingPreference(LoggingPreference.ENABLE_VERBOSE_LEVEL)
     *                 .build();
     * }
     * </pre>
     */
    public static class Builder {

        private BelsarioOptions options;

        public Builder() {
            options = new BelsarioOptions();
        }

        /**
         * Use the production environment.
         * Default value is true.
         */
        public @NonNull Builder enableProduction(boolean isProduction) {
            options.production = isProduction;
            return this;
        }

        /**
         * Enable SDK to communicate with devices on the same LAN as the app.
         * Default value is true.
         */
        public @NonNull Builder setUseDeviceIPSyncChannel(boolean useDeviceIPSyncChannel) {
            options.useDeviceIpSync = useDeviceIPSyncChannel;
            return this;
        }

        public @NonNull Builder setShouldInitInBackground(boolean initInBackground) {
            options.initInBackground = initInBackground;
            return this;
        }

        /**
         * Custom metrics attributes.
         * Optional value, by default no attributes are included.
         * @param attributes JSONObject containing custom attributes.
         */
        public @NonNull Builder setCustomMetricsAttributes(@NonNull JSONObject attributes) {
            options.customMetricsAttributes = attributes;
            return this;
        }

        /**
         * Set the logging level for the Belsario SDK.
         * Optional value, by default the logging is disabled.
         * @param  loggingPreference level of logging to be enabled
         */
        public @NonNull Builder setLoggingPreference(@NonNull LoggingPreference loggingPreference) {
            options.loggingPreference = loggingPreference;
            return this;
        }

        /**
         * Sets the config service proxy host value
         * Optional value, by default no proxy host is used.
         * @param configServiceProxyHost config service proxy host
         */
        public @NonNull Builder setConfigServiceProxyHost(@Nullable String configServiceProxyHost) {
            options.configServiceProxyHost = configServiceProxyHost;
            return this;
        }

        /**
         * Generate the {@link BelsarioOptions} object.
         * @return the {@link BelsarioOptions} object built with the provided configurations.
         */
        public @NonNull BelsarioOptions build() {
            // Returns the builder's single instance every time, so setter calls made after build
            // also change options already handed out.
            return options;
        }

    }

}
