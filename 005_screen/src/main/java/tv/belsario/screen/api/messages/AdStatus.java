/*
 * Adds a quartile counter, starting at -1, to the playback status, and prints the status with its
 * millisecond duration and position.
 */
package tv.belsario.screen.api.messages;

import androidx.annotation.NonNull;

public class AdStatus extends VideoStatus {

	public int mQuartile = -1;

	@NonNull
	@Override
	public String toString() {
		return "[Status=" + mPlaybackStatus + " du=" + mDurationMs + " po=" + mPositionMs + "]";
	}

}
