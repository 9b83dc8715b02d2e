/*
 * Spaces outgoing messages at least MIN_SEND_INTERVAL milliseconds apart. A send that comes too
 * soon is put on a one-shot timer for the next free slot, and that slot is reserved at once, so
 * later sends queue behind it. Received messages pass through unchanged.
 */
package tv.belsario.sync.channel.extensions;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;

public class SendDelayExtension extends BaseChannelExtension {

	private static final String LOG_TAG = "SendDelayExtension";
	
	private static final int MIN_SEND_INTERVAL = 300;
	
	private Date mLastSendTime;
	
	public SendDelayExtension(BaseChannel channel) {
		super(channel);
	}

	@Override
	protected void extent() {
		Calendar cal = Calendar.getInstance();
		// Sets a start time far in the past, so the first send goes out at once.
		cal.set(1970, 1, 1);
		mLastSendTime = cal.getTime();
	}

	@Override
	public void send(final SyncMessage message, final ICommandCallback<Boolean> callback) {
		if (beforeSend(message)) {
			// For example, sends at 0, 100 and 200 ms go out at 0, 300 and 600 ms. The callback
			// fires only when the inner send runs.
			if ((new Date().getTime() - mLastSendTime.getTime()) > MIN_SEND_INTERVAL) {
				mExtendedChannel.send(message, callback);
				mLastSendTime = new Date();
			} else {
				Logger.w(BASE_TAG, String.format("%s: Delaying message send %s", StringUtils.subString(LOG_TAG, 32), message));
				// The next slot is counted from the last reserved slot, not from now.
				final long sendTime = mLastSendTime.getTime() + MIN_SEND_INTERVAL;
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						mExtendedChannel.send(message, callback);
						// Cancelling ends the timer's thread after its single task.
						timer.cancel();
					}
				}, Math.max(0, sendTime - new Date().getTime()));
				// reserve for send later...
				mLastSendTime.setTime(sendTime);
			}
		}
	}
	
}
