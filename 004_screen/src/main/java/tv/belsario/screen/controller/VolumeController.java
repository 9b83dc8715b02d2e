/*
 * Converts Android's music-stream volume to and from a scale of 0 to volumeSteps (20), using the
 * stream maximum read once in the constructor. adjustVolume reads the current step, adds the
 * change, clamps the result, converts it back to a device level and sets it with the system volume
 * UI shown. setMute calls the AudioManager only when the requested state differs from the locally
 * tracked one.
 */
package tv.belsario.screen.controller;

import android.content.Context;
import android.media.AudioManager;

import tv.belsario.utils.Logger;

public class VolumeController {

    private static final String TAG = "tv.belsario.screen.b.e";

    private AudioManager audioManager;
    private int maxVolume;
    private int volumeSteps = 20;
    /**
     * This flag is changed only through setMute, and the stream's real mute state is never read
     * back.
     */
    private boolean muted = false;
    public boolean enabled = true;
    private int minVolume = 0;;

    public VolumeController(Context pContext) {
        audioManager = (AudioManager) pContext.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getVolume() {
        // Map the device volume onto the step scale
        Logger.d(TAG, "getvolume =" + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The multiplication comes before the division so precision is kept until the final
        // truncation, e.g. with maxVolume 15, device level 7 gives 20*7/15 = 9.
        return (volumeSteps * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume);
    }

    public void adjustVolume(int change) {
        int newVolume = getVolume() + change;

        // These clamp the step to the range minVolume to volumeSteps, so step 19 with a change of
        // +5 becomes 20.
        newVolume = Math.min(volumeSteps,newVolume);
        newVolume = Math.max(minVolume,newVolume);

        // Converting back also truncates. With maxVolume 15, step 10 gives 200/15... rather
        // 10*15/20 = 7, the same device level as step 9, so an increase rounds up instead.
        int deviceVolume = change > 0
                ? ((newVolume) * (maxVolume) + volumeSteps - 1)/volumeSteps
                : ((newVolume) * (maxVolume))/volumeSteps;

        Logger.v(TAG, "Adjusted Volume: " + deviceVolume + "| claspvol= " + newVolume + "| maxvol=" + maxVolume);

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, //stream
                                     deviceVolume, // index
                                      AudioManager.FLAG_SHOW_UI); // flags

        Logger.v(TAG, "Adjusted Volume: change = " + change + " | current volume =" + getVolume());
    }

    public void setMute(boolean mute) {
        if (mute && !muted) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC,true);
            muted = true;
        } else if (!mute && muted) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            muted = false;
        }
    }
}
