/*
 * Maps the music stream volume onto a fixed 0..20 scale and back, and tracks mute. The constructor
 * reads the stream maximum once. getVolume scales the current stream level down to that range, and
 * adjustVolume steps on that scale and writes the clamped result back to the stream with the
 * system volume UI shown. setMute calls the platform only when the request differs from the last
 * state this object set.
 */
package tv.belsario.screen.controller;

import android.content.Context;
import android.media.AudioManager;

import tv.belsario.utils.Logger;

public class VolumeController {
	
	private final static String LOG_TAG = VolumeController.class.getName();
    private  AudioManager myAudioManager;

	private int  mClaspMaxVolume = 20;  // Upper volume limit for clasp
	private int  mClaspMinVolume = 0; // Lower volume limit for clasp
	private int  mMaxVolume;
	/**
	 * Records only mutes made through setMute, so a mute changed elsewhere is not seen here.
	 */
	private boolean mMuted = false;
    public boolean mEnabled = true;
	
	public VolumeController(Context context)
	{
		this.myAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mMaxVolume = this.myAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	public int getVolume() {
		Logger.d(LOG_TAG, "getvolume =" + this.myAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Integer division truncates, so stream 7 of max 15 reads as 140/15 = 9.
		return  ( mClaspMaxVolume*this.myAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) )/mMaxVolume;
	}
	
	
	public void adjustVolume(int change) {
		// Clamps to 0..20 before mapping back to the stream; e.g. clasp 10 with max 15 sets 150/20
		// = 7, rounded up to 8 when the change is positive.
		int claspvol =  Math.min(mClaspMaxVolume, getVolume()+change) ; // is the volume out of range ?
		claspvol = Math.max(mClaspMinVolume, claspvol);
		// Rounding up on raises stops a one-step increase from truncating back to the current
		// stream level.
		int androidvol = change > 0 ? (claspvol * mMaxVolume + mClaspMaxVolume - 1)/mClaspMaxVolume : claspvol * mMaxVolume/mClaspMaxVolume;
		Logger.v(LOG_TAG,"Adjusted Volume: " + androidvol + "| claspvol= " + claspvol + "| maxvol=" + mMaxVolume);
		this.myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, androidvol, AudioManager.FLAG_SHOW_UI );
		Logger.v(LOG_TAG,"Adjusted Volume: " + "change = " + change + " | current volume =" + this.getVolume() );		
	}
	
	
	public void setMute( boolean state) {
		if (state && !mMuted) {
			this.myAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
			mMuted = true;
		} else if (!state && mMuted) {
			this.myAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
			mMuted = false;
		}
	}
	
}
