package tv.belsario.screen.device;

import android.content.Context;
import android.media.AudioManager;

import tv.belsario.utils.Logger;

/**
 * A utility class that encapsulates how a device needs to handle volume.
 * Volume is exposed on a scale from 0 to 20 and mapped to the music stream.
 */
public class VolumeController {
    private static final String TAG = VolumeController.class.getName();
	
    private AudioManager audioManager;
    private int levelScale = 20;
    private int minLevel = 0;
    private int maxVolume;
    private boolean muted = false;
    public boolean enabled = true;

    public VolumeController(Context ctx) {
    	audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getVolume() {
        Logger.d(TAG, "getvolume ="+audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Maps the device level onto 0-20 with integer division, e.g. 7 of a device maximum of 15
        // gives 20*7/15 = 9.
        return  levelScale * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume;
    }

    public void adjustVolume(int change) {

        // change is in the 0-20 scale; the sum is clamped to that range before converting back.
        int currentLevel = getVolume();
        
        // cap max level
        int capLevel = Math.min(levelScale, (currentLevel + change));
        
        // cap min level
        int clampedLevel = Math.max(minLevel, capLevel);
        
        // convert back to device level, rounding up when raising so the device level moves
        int setLevel = change > 0
                ? (clampedLevel * maxVolume + levelScale - 1) / levelScale
                : clampedLevel * maxVolume / levelScale;
        
        Logger.v(TAG, "Adjusted Volume: "+setLevel+"| claspvol= "+clampedLevel+"| maxvol="+maxVolume);
        
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, setLevel,
                AudioManager.FLAG_SHOW_UI);
        
        // Raising rounds up on the way back: max 15, level 9 plus 1 gives 10,
        // device 8, read back as 10.
        int newLevel = getVolume();
        Logger.v(TAG, "Adjusted Volume: change = "+ change +" | current volume ="+newLevel);
    }

    public void setMuted(boolean isMuted) {
        // muted tracks only calls made here, so a mute changed elsewhere is not seen.
        if (isMuted && !muted) {
        	audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        	muted = true;
        } else if (!isMuted && muted) {
        	audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        	muted = false;
        }
    }
    
}
