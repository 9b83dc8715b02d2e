/*
 * Gives the SDK a media3 session over a player that only simulates a 10-minute video. Each call to
 * play builds a new ExamplePlayer and MediaSession and registers an adapter that maps volume onto
 * the TV's 20-step scale. The player keeps three fields, which getState turns into a media3 State,
 * and the handle methods update those fields on the main looper and finish at once. A stop also
 * releases the SDK's player adapter.
 */
package tv.belsario.example;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.session.MediaSession;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.adapter.Media3MediaSessionPlayerAdapter;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.controller.VolumeController;

/**
 * The app's player, a media3 player of a 10-minute video that plays no pictures but keeps its state and logs
 * what it is told; a stop ends the video for the SDK.
 */
public class ExamplePlayer extends SimpleBasePlayer {

    private static final String TAG = "BelsarioExample";

    private boolean playing = true;
    /**
     * Position at the last pause, seek or stop; while playing, getState extrapolates onward from
     * it at normal speed.
     */
    private long positionMs;
    private int state = STATE_READY;

    private ExamplePlayer(long positionMs) {
        super(Looper.getMainLooper());
        this.positionMs = positionMs;
    }

    /** Plays the video on a new player and hands the SDK an adapter over it, with the TV's volume. */
    public static void play(Context context, VideoInfo video, long positionMs) {
        // The id adds the boot clock to the guid, so playing the same video again still gets a
        // distinct session id.
        MediaSession session = new MediaSession.Builder(context, new ExamplePlayer(positionMs))
                .setId(video.getGUID() + SystemClock.elapsedRealtime()).build();
        VolumeController volume = new VolumeController(context);
        Belsario.getInstance().setPlayerAdapter(video, new Media3MediaSessionPlayerAdapter(session) {
            @Override
            public float getVolume() {
                // Maps the TV's level onto 0..1; for example, level 10 gives 0.5.
                return volume.getVolume() / 20f;
            }

            @Override
            public void setVolume(float fraction) {
                // Moves by the difference from the current level: a fraction of 0.75 with the TV
                // at 10 rounds to 15, so the volume goes up by 5.
                volume.adjustVolume(Math.round(fraction * 20) - volume.getVolume());
                Log.i(TAG, "TV volume " + volume.getVolume() + "/20");
            }

            @Override
            public void setMute() {
                volume.setMute(true);
                Log.i(TAG, "TV muted");
            }
        });
    }

    @Override
    protected State getState() {
        return new State.Builder().setAvailableCommands(new Player.Commands.Builder().addAllCommands().build())
                .setPlaylist(ImmutableList.of(new MediaItemData.Builder("video").setDurationUs(600_000_000L).build()))
                .setPlaybackState(state).setPlayWhenReady(playing, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
                .setContentPositionMs(playing ? PositionSupplier.getExtrapolating(positionMs, 1f)
                        : PositionSupplier.getConstant(positionMs)).build();
    }

    @Override
    protected ListenableFuture<?> handleSetPlayWhenReady(boolean playWhenReady) {
        // Freezes the extrapolated position first, so a pause keeps the point it reached instead
        // of falling back to the last stored position.
        positionMs = getCurrentPosition();
        playing = playWhenReady;
        Log.i(TAG, "player " + (playing ? "plays" : "paused") + " at " + positionMs + " ms");
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleSeek(int mediaItemIndex, long positionMs, int seekCommand) {
        this.positionMs = positionMs;
        Log.i(TAG, "player seeks to " + positionMs + " ms");
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleStop() {
        positionMs = getCurrentPosition();
        state = STATE_IDLE;
        Log.i(TAG, "player stopped at " + positionMs + " ms");
        // Tells the SDK that the video is over.
        Belsario.getInstance().resetPlayerAdapter();
        return Futures.immediateVoidFuture();
    }
}
