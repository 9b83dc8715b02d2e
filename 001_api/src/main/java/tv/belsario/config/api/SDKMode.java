package tv.belsario.config.api;

/**
 * Whether the SDK may run. It is ACTIVE only after a config fetch whose data marks the app active.
 */
public enum SDKMode {
    ACTIVE,
    INACTIVE
}
