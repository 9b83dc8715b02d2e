package tv.belsario.config.api;

/**
 * Thrown by the ConfigManager getters when the value asked for is not available, e.g. while the
 * SDK is inactive or a config fetch is running.
 */
public class ConfigDBException extends Exception {

    public ConfigDBException() {
        super();
    }
}
