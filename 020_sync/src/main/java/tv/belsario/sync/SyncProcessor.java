package tv.belsario.sync;

import java.util.HashMap;

import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * Base class to handle message exchange over TV Sync
 * 
 */
public class SyncProcessor implements ISyncBodyProcessor {

	/**
	 * Routes incoming message bodies by namespace. It registers itself with the header processor
	 * as the body receiver for each channel.
	 */
	private static final String LOG_TAG = SyncProcessor.class.getSimpleName();


	// Underlying transport mechanism
	private SyncHeaderProcessor mSyncHeaderProcessor;
	
	// map of body processors
	private HashMap<String, ISyncBodyProcessor> mBodyProcessors;

	// channel we're receiving messages from
	private String mChannel;

    private IChannelProvider.IChannelStatusCallback mChannelCallback;

    // **********************************************
	// Constructor and initialization
	// **********************************************

	/**
	 * Create a new SyncProcessor
	 */
	public SyncProcessor() {
        mSyncHeaderProcessor = new SyncHeaderProcessor();
        mBodyProcessors = new HashMap<String, ISyncBodyProcessor> ();
	}

	// **********************************************
	// Connect and disconnect
	// **********************************************

    // Register a callback for a namespace

	public void connect(String channel, String ns, ISyncBodyProcessor processor,
                        IChannelProvider.IChannelStatusCallback cb){

        // no need to do anything special for channel NS
        // it's always available
        if (ns.equalsIgnoreCase(SyncMessages.NS_CHANNEL)) {
            return;
        }

        // remember the processor for this namespace
        mBodyProcessors.put(ns, processor);

        // remember the callback
        mChannelCallback = cb;

        // connect on channel
        mSyncHeaderProcessor.connect(channel, this, cb);

    }

    public void disconnect(String channel, String ns) {

        // no need to do anything special for channel NS
        if (ns.equalsIgnoreCase(SyncMessages.NS_CHANNEL)) {
            return;
        }

        // The processor is removed before the transport disconnect, so bodies arriving during it
        // are no longer routed to that namespace.
        mBodyProcessors.remove(ns);

        mSyncHeaderProcessor.disconnect(channel);

    }


	// **********************************************
	// Send messages
	// **********************************************

    // send a pre-formatted message body
    public void sendMsgWithBody(boolean shouldDuplicate, JSONObject body,
                                ICommandCallback<Boolean> cb) {
        // Sending does not depend on namespace registration. Bodies go straight to the header
        // processor.
        mSyncHeaderProcessor.sendMsgWithBody(shouldDuplicate, body, cb);
    }

    public void sendMsgWithBody(JSONObject body, ICommandCallback<Boolean> cb) {
        mSyncHeaderProcessor.sendMsgWithBody(body, cb);
    }

    // **********************************************
	// Process messages
	// **********************************************

    @Override
    public void processMessageBody(JSONObject body) {
	    // switch to NS-specific message processing
        // If namespace is not available, then there is no hope of
        // processing further
        String ns = SyncMessages.getCmdNS(body);
        // Without a namespace the body cannot be routed, so it is dropped.
        if (ns == null) {
                Logger.d(LOG_TAG, "NS should not be null!");
                return;
        }

        // channel namespace is handled within this base class
        if (ns.equalsIgnoreCase(SyncMessages.NS_CHANNEL)) {
            // Checked before the map lookup, so a processor registered under a channel name is
            // never used.
            processChannelNSBody(body);
            return;
        }

        // relegate the rest to the registered namespace processors
        ISyncBodyProcessor processor = mBodyProcessors.get(ns);
        if (null != processor) {
            processor.processMessageBody(body);
        } else {
            // Bodies for namespaces that are not connected are logged and dropped.
            Logger.d(LOG_TAG, "Shouldn't be here - unknown NS type " + ns);
        }

    }

    // **********************************************
    // Channel NS processing
    // **********************************************

    // process a channel NS message
    private void processChannelNSBody(JSONObject body) {

        // Channel commands are only logged, at error level. No reply is sent.
        String cmdName = SyncMessages.getCmdName(body);
        Logger.e(LOG_TAG, "Received command in channel namespace " + cmdName);

        return;
    }

    /**
     * Returns the callback from the latest non-channel connect, or null if there has been none.
     */
    public IChannelProvider.IChannelStatusCallback getChannelCallback() {
        return mChannelCallback;
    }
}
