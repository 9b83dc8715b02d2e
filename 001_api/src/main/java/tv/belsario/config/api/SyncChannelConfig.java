package tv.belsario.config.api;

/**
 * Describes the sync channel to connect to: its type, its id and which senders are filtered out.
 */
public class SyncChannelConfig {

    public enum SenderFilteringStrategy {
        FILTER_MESSAGES_FROM_SELF
    }

    private String channelType;

    private String channelId;

    /**
     * Stays null when no filtering was asked for.
     */
    private SenderFilteringStrategy senderFilteringStrategy;

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public SenderFilteringStrategy getSenderFilteringStrategy() {
        return senderFilteringStrategy;
    }

    public void setSenderFilteringStrategy(SenderFilteringStrategy senderFilteringStrategy) {
        this.senderFilteringStrategy = senderFilteringStrategy;
    }
}
