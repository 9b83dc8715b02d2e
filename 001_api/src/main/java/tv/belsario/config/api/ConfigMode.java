package tv.belsario.config.api;

/**
 * Where the config in use came from: the config service, or nowhere after a failed fetch.
 */
public enum ConfigMode {
    CONFIG_SERVICE_MODE,
    NO_CONFIG_MODE
}
