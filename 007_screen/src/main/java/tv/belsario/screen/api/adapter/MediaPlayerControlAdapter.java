package tv.belsario.screen.api.adapter;

import android.widget.MediaController;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;

/**
 * Extend this class to create your adapter.
 * This adapter will send remote commands to an object that implements
 * the {@link MediaController.MediaPlayerControl} interface to play videos.
 *
 *
 */
public class MediaPlayerControlAdapter extends VZBAdapter {

	protected MediaController.MediaPlayerControl	mMediaPlayerControl;
	protected int 								mLastPos = -1;
	protected int 								mLastDur = -1;

	/**
	 * Create the adapter with the provided MediaPlayerControl
	 *
	 * @param mpc
	 *        {@link MediaController.MediaPlayerControl}. Cannot be <code>null</code>
	 *        
	 */
	public MediaPlayerControlAdapter(MediaController.MediaPlayerControl mpc) {
		// Every method dereferences this without a check, so it must not be null.
		mMediaPlayerControl = mpc;
	}

	@Override
	public void play() {
		mMediaPlayerControl.start();		
	}

	@Override
	public void pause() {
		mMediaPlayerControl.pause();		
	}

	@Override
	public void seek(int position) {
		mMediaPlayerControl.seekTo(position);		
	}
	
	@Override
	public VideoStatus getVideoStatus() {
		
		VideoStatus v = new VideoStatus();
		
		// Duration and position are read only while playing. Otherwise they stay -1 and are filled
		// from the last values seen.
		v.setDuration(-1);
		v.setPosition(-1);
		
		if (mMediaPlayerControl.isPlaying()) {
			v.mPlaybackStatus = PlaybackStatus.PLAYING;
			v.setDuration(mMediaPlayerControl.getDuration());
			v.setPosition(mMediaPlayerControl.getCurrentPosition());
		} 
		else {
			v.mPlaybackStatus = PlaybackStatus.PAUSED_BY_UNKNOWN;
		}
		
		// Send a positive duration always, use last known non-zero duration 
		if (v.getDuration() > 0) {
			mLastDur = v.getDuration();
		}
		else {
			v.setDuration(mLastDur);
		}
		
		// Send a positive position always, use last known non-zero position 
		if (v.getPosition() > 0) {
			mLastPos = v.getPosition();
		}
		else {
			v.setPosition(mLastPos);
		}
		
		return v;
	}

}
