package tv.belsario.sync.channel.extensions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import tv.belsario.config.controller.IDUtils;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageHeader;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;

public class DuplicateCheckExtension extends BaseChannelExtension {

	private static final String LOG_TAG = "DuplicateCheckExtension";

	private HashMap<String, SyncMessageHeader> mCache;

	private int mMyTX = -1;
	private String mMySS;
	private String mMyID;

	public DuplicateCheckExtension(BaseChannel channel) {
		super(channel);
	}

	@Override
	protected void extent() {
		mCache = new HashMap<String, SyncMessageHeader>();
	}

	@Override
	protected boolean beforeSend(SyncMessage message) {

		// The session stamp and device ID are fixed on first send, and a receiver treats a new
		// stamp as a sender restart.
		if (null == mMySS) {

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss:SSS", Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			mMySS = formatter.format(Calendar.getInstance().getTime());
			mMyID = IDUtils.getMyDeviceID();

		}
		
		// Stamping happens at this layer, inside the send delay, so a delayed message gets its TX
		// when it actually goes out.
		message.getHeader().tx = this.getNextTXID();
		message.getHeader().ss = mMySS;
		message.getHeader().senderID = mMyID;
		
		return true;
		
	}

	/**
	 * Returns 0, 1, 2 and so on. After Integer.MAX_VALUE it restarts at 0, which receivers accept
	 * as a counter restart.
	 */
	private int getNextTXID() {
		int myTX = this.mMyTX;
		if (myTX == -1) {
			myTX = 0;
		}
		if (myTX == (Integer.MAX_VALUE)) {
			myTX = 0;
		}
		this.mMyTX = myTX + 1;
		return myTX;
	}

	@Override
	protected boolean beforeReceive(SyncMessage message) {

		String senderID = message.getHeader().senderID;
		String ss = message.getHeader().ss;
		int tx = message.getHeader().tx;

		// Messages without a stamp share one "default" session per sender.
		if (null == ss) {
			ss = "default";
		}

		// check if we already handled this message or a message after it from this sender
		SyncMessageHeader messageHeader = this.mCache.get(senderID);

		if (null == messageHeader) {

			// first message, let's add it to cache

			messageHeader = new SyncMessageHeader();
			messageHeader.ss = ss;
			messageHeader.tx = tx;

			mCache.put(senderID, messageHeader);

			return true;

		}
		else if (!ss.equals(messageHeader.ss)) {

			// sender re-started the message counter, let's reset ourselves

			messageHeader.ss = ss;
			// After a new session the stored TX is this message's TX, so only a later TX is accepted.
			messageHeader.tx = tx;
			mCache.put(senderID, messageHeader);

			return true;

		} else if (tx == 0) {

			// sender could be re-starting their counter, let's know it
			messageHeader.tx = 0;
			mCache.put(senderID, messageHeader);

			return true;

		} else if (tx > messageHeader.tx) {

			// this is a message after the last message we handled, let's handle it
			messageHeader.tx = tx;
			mCache.put(senderID, messageHeader);

			return true;

		} else {

			// this is a message we've handle before, let's ignore it

			Logger.w(BASE_TAG, String.format("%s: FILTERING message %s", StringUtils.subString(LOG_TAG, 32), message));

			return false;
			
		}

	}

}
