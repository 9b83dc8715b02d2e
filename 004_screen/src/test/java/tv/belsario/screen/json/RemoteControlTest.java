/*
 * Each test sends phone sync messages through SdkTestHarness and checks two things: the TV's
 * outgoing messages, and the ordered log in calls that the app adapter and its media3 player write
 * to. The app adapter starts every video on a fresh AppPlayer inside a MediaSession. It hands the
 * SDK a Media3MediaSessionPlayerAdapter, passed first through the chain function, which a test may
 * replace to put other adapters in front. Player state lives only in AppPlayer's fields, so the
 * status the SDK reads follows whatever commands reached it.
 */
package tv.belsario.screen.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static tv.belsario.screen.SdkTestHarness.PHONE;
import static tv.belsario.screen.SdkTestHarness.cmd;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.session.MediaSession;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import tv.belsario.screen.SdkTestHarness;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.BelsarioStatusCodes;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.adapter.BelsarioExoPlayerAdapter;
import tv.belsario.screen.api.adapter.BelsarioPlayerAdapter;
import tv.belsario.screen.api.adapter.Media3MediaSessionPlayerAdapter;
import tv.belsario.screen.api.adapter.PhysicalRemoteAdapter;
import tv.belsario.screen.api.adapter.PhysicalRemoteAdapterWithStop;
import tv.belsario.screen.api.adapter.VZBAdapter;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.controller.VolumeController;
import tv.belsario.sync.SenderPresenceMonitor;
import tv.belsario.sync.SyncHeaderProcessor;

/**
 * The phone's video commands, from its sync message through SyncController and ScreenController to the app
 * adapter and the player adapter chain, and what the TV publishes back.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

    @Rule
    public SdkTestHarness sdk = new SdkTestHarness();

    /** What the app and its player were told, in order. */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /** The adapter chain the app hands the SDK, built around its media3 adapter. */
    private Function<VZBAdapter, VZBAdapter> chain = adapter -> adapter;

    /** The app's player: a media3 player of 600 s that keeps its state; a stop ends the video for the SDK. */
    private class AppPlayer extends SimpleBasePlayer {
        /**
         * Each player starts playing, ready, at 1000 ms; only the handlers below change these
         * fields.
         */
        boolean playing = true;
        long position = 1000;
        int state = STATE_READY;

        AppPlayer() {
            super(Looper.getMainLooper());
        }

        @Override
        protected State getState() {
            // The state is rebuilt from the fields on each read. The one item lasts 600_000_000
            // µs, which is 600 s, so a seek to 600001 ms lies past its end.
            return new State.Builder().setAvailableCommands(new Player.Commands.Builder().addAllCommands().build())
                    .setPlaylist(ImmutableList.of(new MediaItemData.Builder("item").setDurationUs(600_000_000L).build()))
                    .setPlaybackState(state).setPlayWhenReady(playing, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
                    .setContentPositionMs(position).build();
        }

        @Override
        protected ListenableFuture<?> handleSetPlayWhenReady(boolean playWhenReady) {
            // Only commands that reach the player show up here, so the asserted sequence also
            // proves which phone commands were dropped.
            calls.add(playWhenReady ? "play" : "pause");
            playing = playWhenReady;
            return Futures.immediateVoidFuture();
        }

        @Override
        protected ListenableFuture<?> handleSeek(int mediaItemIndex, long positionMs, int seekCommand) {
            calls.add("seek " + positionMs);
            position = positionMs;
            return Futures.immediateVoidFuture();
        }

        @Override
        protected ListenableFuture<?> handleStop() {
            // Going idle and resetting the player adapter is what ends the video for the SDK; the
            // tests then expect INTERRUPTED for it.
            state = STATE_IDLE;
            Belsario.getInstance().resetPlayerAdapter();
            return Futures.immediateVoidFuture();
        }
    }

    /** The app: starts each video on a new player and hands the SDK a media3 adapter with the TV's volume. */
    private final BelsarioAppAdapter app = new BelsarioAppAdapter() {
        @Override
        public void start(Activity activity, VideoInfo video, int position) {
            // The position comes from the start_video argument, for example 5000 for "5000" and 0
            // for "NONE". The word "visible" is written only when the activity passed in is the
            // harness's started one.
            calls.add("start " + video.getGUID() + " \"" + video.getTitle() + "\" " + position
                    + (activity == sdk.startActivity() ? " visible" : " " + activity));
            // The nanoTime suffix keeps session ids distinct when the same GUID starts again,
            // since media3 refuses a second session whose id is still in use.
            MediaSession session = new MediaSession.Builder(RuntimeEnvironment.getApplication(), new AppPlayer())
                    .setId(video.getGUID() + System.nanoTime()).build();
            VolumeController volume = new VolumeController(RuntimeEnvironment.getApplication());
            // setPlayerAdapter takes a BelsarioPlayerAdapter, so whatever the chain wraps around
            // the media3 adapter must itself be one, or this cast throws.
            Belsario.getInstance().setPlayerAdapter(video, (BelsarioPlayerAdapter) chain.apply(
                    new Media3MediaSessionPlayerAdapter(session) {
                @Override
                public void stop(int statusCode) {
                    // Logs the readable reason, such as stop_implicit when a new video replaces
                    // this one, or UNKNOWN when the phone gives none.
                    calls.add("stop " + BelsarioStatusCodes.debugString(statusCode));
                    super.stop(statusCode);
                }

                @Override
                public float getVolume() {
                    // The volume is read in steps of twenty, so 10 steps reports 0.5.
                    return volume.getVolume() / 20f;
                }

                @Override
                public void setVolume(float fraction) {
                    // Converts the fraction to steps and moves by the difference. For example, 0.1
                    // rounds to 2 steps, and from 0 the volume is adjusted by +2.
                    volume.adjustVolume(Math.round(fraction * 20) - volume.getVolume());
                    calls.add("volume " + volume.getVolume());
                }

                @Override
                public void setMute() {
                    volume.setMute(true);
                    calls.add("mute");
                }
            }));
        }
    };

    /**
     * Builds a start_video body: vinfo with id, url and islive false, and vinfoext with the title.
     */
    private static JSONObject video(String id, String title) throws Exception {
        return new JSONObject().put("vinfo", new JSONObject().put("id", id).put("url", "https://v.example/" + id)
                .put("islive", false)).put("vinfoext", new JSONObject().put("title", title));
    }

    /**
     * Matches a status update whose vstatus carries both the given id and playback state; an
     * update without vstatus never matches.
     */
    private static Predicate<JSONObject> status(String id, String playbackStatus) {
        return cmd("status", "upd").and(m -> {
            JSONObject vstatus = m.optJSONObject("b").optJSONObject("vstatus");
            return vstatus != null && id.equals(vstatus.optString("id")) && playbackStatus.equals(vstatus.optString("st"));
        });
    }

    @Test
    public void startVideoStartsTheAppAndASecondVideoStopsTheFirstThenStarts() throws Exception {
        sdk.start(app);
        // The argument "5000" is the start position the app receives, as the asserted log shows.
        sdk.phone("start_video", "req", "5000", video("v1", "First"));
        sdk.awaitTv(status("v1", "PLAYING"));
        sdk.phone("start_video", "req", "NONE", video("v1", "First")); // the same video: ignored
        sdk.phone("start_video", "req", "NONE", video("v2", "Second"));
        // The first video is stopped before the second starts, so v1's INTERRUPTED comes ahead of
        // v2's PLAYING.
        sdk.awaitTv(status("v1", "INTERRUPTED"));
        sdk.awaitTv(status("v2", "PLAYING"));
        assertEquals("[start v1 \"First\" 5000 visible, stop stop_implicit, start v2 \"Second\" 0 visible]",
                calls.toString());
    }

    @Test
    public void commandsReachThePlayerThroughTheAdapterChainInTheStatesTheyApplyTo() throws Exception {
        sdk.start(app);
        sdk.phone("start_video", "req", "NONE", video("v1", "First"));
        sdk.awaitTv(status("v1", "PLAYING"));
        // This play arrives while the video is playing and never reaches the player: the log has
        // no play before the pause.
        sdk.phone("play", "req", "NONE", null); // only a paused video resumes
        sdk.phone("pause", "req", "NONE", null);
        sdk.awaitTv(status("v1", "PAUSED_BY_USER"));
        sdk.phone("seek", "req", "30000", null);
        sdk.phone("seek", "req", "600001", null); // past the end: ignored
        sdk.phone("play", "req", "NONE", null);
        sdk.awaitTv(status("v1", "PLAYING"));
        // Each volume command goes through setVolume, which logs the resulting step count, 2 and
        // then 0.
        sdk.phone("vol_up", "req", "NONE", null);
        sdk.phone("vol_down", "req", "NONE", null);
        sdk.phone("mute", "req", "NONE", null);
        // A null argument arrives at the adapter as an UNKNOWN stop reason.
        sdk.phone("stop", "req", null, null); // a stop without a reason
        sdk.awaitTv(status("v1", "INTERRUPTED"));
        assertEquals("[start v1 \"First\" 0 visible, pause, seek 30000, play, volume 2, volume 0, mute, stop UNKNOWN]",
                calls.toString());
    }

    @Test
    public void helloIsAnsweredWithTheCurrentVideoAndSenderSilenceAndLeavingAreAnnounced() throws Exception {
        sdk.start(app);
        // A phone's hello announcement is answered by the TV with its own hello request.
        sdk.phone("hello", "int", PHONE, null);
        sdk.awaitTv(cmd("hello", "req"));
        sdk.phone("start_video", "req", "NONE", video("v1", "First"));
        sdk.awaitTv(status("v1", "PLAYING"));
        sdk.phone("hello", "req", PHONE, null);
        // The reply reports the phone's vip flag together with the video now playing.
        JSONObject rsp = sdk.awaitTv(cmd("hello", "rsp")).getJSONObject("b");
        assertEquals("true v1 First", rsp.getJSONObject("hstatus").getString("vip") + " "
                + rsp.getJSONObject("vinfo").getString("id") + " " + rsp.getJSONObject("vinfoext").getString("title"));

        // The phone falls silent (its last message dated back, as the monitor reads the wall clock): at 40 s and
        // again at 50 s the TV says hello to it.
        for (long silentMs : new long[] {40_000, 50_000}) {
            // Dating the phone's last message back makes the presence monitor treat it as silent
            // for that long.
            phoneLastHeard(System.currentTimeMillis() - silentMs);
            sdk.awaitTv(cmd("hello", "req"));
        }

        // Going to the background announces olleh with the phone still vip; removing the
        // controller sends olleh again.
        sdk.setForeground(false);
        assertEquals("true", sdk.awaitTv(cmd("olleh", "upd")).getJSONObject("b").getJSONObject("hstatus").getString("vip"));
        ScreenController.removeInstance();
        sdk.awaitTv(cmd("olleh", "upd"));
    }

    @SuppressWarnings("unchecked")
    private static void phoneLastHeard(long when) throws Exception {
        // Reaches the presence monitor's private map of sender to last-heard time, so the test can
        // overwrite the entry for PHONE.
        Field monitor = SyncHeaderProcessor.class.getDeclaredField("mSenderPresenceMonitor");
        Field senders = SenderPresenceMonitor.class.getDeclaredField("mSenderMap");
        monitor.setAccessible(true);
        senders.setAccessible(true);
        Object presence = monitor.get(ScreenController.getInstance().syncController.syncProcessor);
        ((Map<String, Long>) senders.get(presence)).put(PHONE, when);
    }

    @Test
    public void powerRulesWakeTheScreenOnlyRightAfterTheAppComesToTheForeground() throws Exception {
        sdk.start(app);
        // Leaving and re-entering the foreground restarts the window, and clearing wake locks
        // leaves only those that start_video takes.
        sdk.setForeground(false);
        sdk.setForeground(true);
        long foreground = System.currentTimeMillis();
        ShadowPowerManager.clearWakeLocks();
        // A new phone starting a video: the screen saver is reset (the TV maker's service is not here) and the
        // screen woken.
        sdk.phone("start_video", "req", "NONE", video("v1", "First"));
        sdk.awaitTv(status("v1", "PLAYING"));
        // The start of a video right after foregrounding takes a wake lock with this tag.
        assertEquals("tv::wakelock", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());

        ShadowPowerManager.clearWakeLocks();
        // Sleeps until 4.1 s after foregrounding, so the pause comes after the window and takes no
        // wake lock.
        Thread.sleep(Math.max(0, foreground + 4100 - System.currentTimeMillis()));
        sdk.phone("pause", "req", "NONE", null);
        sdk.awaitTv(status("v1", "PAUSED_BY_USER"));
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void keyEventAndExoPlayerAdaptersApplyTheCommandsTheirOwnWay() throws Exception {
        // Key events: both remote adapters in front of the player get the visible activity and send it keys.
        View screen = new View(sdk.start(app));
        List<String> keys = new CopyOnWriteArrayList<>();
        // The view takes focus so that key events dispatched to the activity reach this listener,
        // which logs action/code with 0 for down and 1 for up.
        screen.setFocusableInTouchMode(true);
        screen.setOnKeyListener((view, code, event) -> keys.add(event.getAction() + "/" + code));
        ((Activity) screen.getContext()).setContentView(screen);
        screen.requestFocus();
        // Both remote adapters now sit in front of the app's media3 adapter.
        chain = player -> new PhysicalRemoteAdapterWithStop(new PhysicalRemoteAdapter(player));
        sdk.phone("start_video", "req", "NONE", video("v1", "First"));
        sdk.awaitTv(status("v1", "PLAYING"));
        sdk.phone("pause", "req", "NONE", null);
        sdk.awaitTv(status("v1", "PAUSED_BY_USER"));
        sdk.phone("stop", "req", "stop_by_user", null);
        sdk.awaitTv(status("v1", "INTERRUPTED"));
        int pause = KeyEvent.KEYCODE_MEDIA_PAUSE;
        int back = KeyEvent.KEYCODE_BACK;
        // The pause produced two MEDIA_PAUSE key-downs and the stop produced two BACK down/up
        // pairs.
        assertEquals("[0/" + pause + ", 0/" + pause + ", 0/" + back + ", 1/" + back + ", 0/" + back + ", 1/"
                + back + "]", keys.toString());

        // ExoPlayer 2: the app reports the status, the adapter drives the player itself.
        SimpleExoPlayer exoPlayer = new SimpleExoPlayer.Builder(RuntimeEnvironment.getApplication()).build();
        // The media3 adapter the app built is ignored here. The ExoPlayer adapter drives exoPlayer
        // itself, and the provider always reports PLAYING at 1000 of 600000 ms.
        chain = player -> new BelsarioExoPlayerAdapter(exoPlayer, new DefaultTrackSelector(RuntimeEnvironment.getApplication()))
                .withVideoStatusProvider(() -> {
                    VideoStatus playing = new VideoStatus();
                    playing.mPlaybackStatus = PlaybackStatus.PLAYING;
                    playing.setDurationMs(600_000);
                    playing.setPositionMs(1000);
                    return playing;
                });
        // Playback is requested first, so the later pause has a visible effect on
        // getPlayWhenReady.
        exoPlayer.setPlayWhenReady(true);
        sdk.phone("start_video", "req", "NONE", video("v2", "Second"));
        sdk.awaitTv(status("v2", "PLAYING"));
        sdk.phone("seek", "req", "30000", null);
        sdk.phone("pause", "req", "NONE", null);
        // Polls for at most 100 × 50 ms, that is 5 s, until the pause reaches the player.
        for (int i = 0; i < 100 && exoPlayer.getPlayWhenReady(); i++) {
            sdk.idle(50);
        }
        // Both the seek and the pause were applied to the ExoPlayer directly.
        assertEquals("false 30000", exoPlayer.getPlayWhenReady() + " " + exoPlayer.getCurrentPosition());
        exoPlayer.release();
    }
}
