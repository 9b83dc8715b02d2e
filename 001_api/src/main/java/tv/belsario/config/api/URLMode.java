package tv.belsario.config.api;

/**
 * Which config service the fetcher talks to. Only PROXY_HOST carries an address, the proxy host
 * given at init.
 */
public enum URLMode {
    PRODUCTION,
    STAGING,
    PROXY_HOST
}
