package tv.belsario.config.api;

/**
 * Keys required to subscribe to the sync channel, as read from the config.
 */
public class ChannelConfig {

    public String mPubKey;

    public String mSubKey;

    public String mEncryptionKey;

    /**
     * PubNub host to use instead of the client's own, or null to keep it.
     */
    public String mOrigin;
}
