/*
 * Adapts an ExoPlayer and its track selector to the BelsarioPlayerAdapter commands. Each command
 * first calls the base class. It then runs an optional handler set through a with builder method.
 * Only when no handler is set does it drive the player or the track utilities itself. Status and
 * active-track queries likewise prefer a provider and fall back to reading the player when the
 * provider is unset or returns null. A listener added at construction pushes the player's tracks
 * to the session chat manager whenever the player reports the ready state.
 */
package tv.belsario.screen.api.adapter

import android.util.Log

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

import tv.belsario.screen.api.BelsarioStatusCodes
import tv.belsario.screen.api.messages.PlaybackStatus
import tv.belsario.screen.api.messages.VideoStatus
import tv.belsario.screen.api.messages.VideoTrackInfo
import tv.belsario.screen.session.ChatManager
import tv.belsario.screen.session.SessionManager
import tv.belsario.screen.tracks.ExoPlayerTrackUtils
import tv.belsario.utils.Logger

/**
 * Concrete [BelsarioPlayerAdapter] implementation for ExoPlayer.
 * Each command falls back to driving the player directly unless a handler was supplied.
 */
class BelsarioExoPlayerAdapter(private val exoPlayer: ExoPlayer, private val trackSelector: DefaultTrackSelector) : BelsarioPlayerAdapter() {

    companion object {
        private const val TAG = "BelsarioExoPlayerAdapter"
    }

    private var playHandler: (() -> Unit)? = null
    private var pauseHandler: (() -> Unit)? = null
    private var seekHandler: ((Long) -> Unit)? = null
    private var stopHandler: ((Int) -> Unit)? = null
    private var videoStatusProvider: (() -> VideoStatus?)? = null
    private var trackSelectHandler: ((VideoTrackInfo) -> Unit)? = null
    private var activeTracksProvider: (() -> List<VideoTrackInfo>?)? = null
    /**
     * Set only inside defaultVideoStatus when status is read while playing. Until then, a ready
     * but paused player reports LOADING; after that, it reports PAUSED_BY_USER.
     */
    private var hasPlayed = false

    init {
        exoPlayer.addListener(object : Player.EventListener {
            // This also fires when playWhenReady changes, so every play or pause while ready
            // resends the full track list.
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                if (playbackState == ExoPlayer.STATE_READY) {
                    Logger.d(TAG, "Player state STATE_READY")
                    var trackInfos: List<VideoTrackInfo> = ExoPlayerTrackUtils.getTracks(exoPlayer, trackSelector)
                    Logger.d(TAG, "Updating tracks: " + trackInfos.size + " tracks = " + trackInfos)

                    // Tracks are silently dropped when the session currently has no chat manager.
                    val chatManager : ChatManager? = SessionManager.getInstance().chatManager
                    if (chatManager != null) {
                        chatManager.updateTracks(trackInfos)
                    }
                }
            }
        })
    }

    /**
     * Built fresh on each read. STATE_IDLE matches no branch and keeps whatever status VideoStatus
     * starts with.
     */
    private val defaultVideoStatus: VideoStatus
        get() {
            val playerStatus = VideoStatus()

            if (exoPlayer.playbackState == ExoPlayer.STATE_BUFFERING) {
                playerStatus.mPlaybackStatus = PlaybackStatus.BUFFERING
            } else if (exoPlayer.playbackState == ExoPlayer.STATE_READY && exoPlayer.playWhenReady) {
                playerStatus.mPlaybackStatus = PlaybackStatus.PLAYING
                hasPlayed = true
            } else if (exoPlayer.playbackState == ExoPlayer.STATE_READY && !exoPlayer.playWhenReady) {
                playerStatus.mPlaybackStatus = if (hasPlayed) PlaybackStatus.PAUSED_BY_USER else PlaybackStatus.LOADING
            } else if (exoPlayer.playbackState == ExoPlayer.STATE_ENDED) {
                playerStatus.mPlaybackStatus = PlaybackStatus.FINISHED
            }

            // An unknown duration (C.TIME_UNSET), such as for media whose length is not yet known,
            // is reported as -1.
            playerStatus.setDurationMs(if (exoPlayer.duration == C.TIME_UNSET) -1 else exoPlayer.duration)
            playerStatus.setPositionMs(exoPlayer.currentPosition)

            return playerStatus
        }

    fun withPlayHandler(handler: () -> Unit): BelsarioExoPlayerAdapter {
        playHandler = handler
        return this
    }

    fun withPauseHandler(handler: () -> Unit): BelsarioExoPlayerAdapter {
        pauseHandler = handler
        return this
    }

    fun withSeekHandler(handler: (Long) -> Unit): BelsarioExoPlayerAdapter {
        seekHandler = handler
        return this
    }

    fun withStopHandler(handler: (Int) -> Unit): BelsarioExoPlayerAdapter {
        stopHandler = handler
        return this
    }

    fun withVideoStatusProvider(provider: () -> VideoStatus?): BelsarioExoPlayerAdapter {
        videoStatusProvider = provider
        return this
    }

    fun withTrackSelectHandler(handler: (VideoTrackInfo) -> Unit): BelsarioExoPlayerAdapter {
        trackSelectHandler = handler
        return this
    }

    fun withActiveTracksProvider(provider: () -> List<VideoTrackInfo>?): BelsarioExoPlayerAdapter {
        activeTracksProvider = provider
        return this
    }

    override fun play() {
        super.play()
        // Invoking a set handler yields Unit, so handled is null only when no handler is set. A
        // set handler fully replaces the direct player call, and the same pattern holds for pause,
        // seek, stop and track selection.
        val handled = playHandler?.invoke()

        if (handled == null) {
            exoPlayer.playWhenReady = true
        }
    }

    override fun pause() {
        super.pause()
        val handled = pauseHandler?.invoke()

        if (handled == null) {
            exoPlayer.playWhenReady = false
        }
    }

    override fun seek(position: Long) {
        super.seek(position)
        val handled = seekHandler?.invoke(position)

        if (handled == null) {
            // The position is passed to the player unchanged, in the same units the caller
            // supplied.
            exoPlayer.seekTo(position)
        }
    }

    override fun stop(statusCode: Int) {
        super.stop(statusCode)
        val handled = stopHandler?.invoke(statusCode)

        if (handled == null) {
            exoPlayer.stop()
            // Logged only on the fallback path; when a stop handler is set, it receives the status
            // code and nothing is logged here.
            Log.i(TAG, "Stop invoked with status code = $statusCode (${BelsarioStatusCodes.debugString(statusCode)})")
        }
    }

    /**
     * A provider that returns null also falls back to the status read from the player, which can
     * update hasPlayed.
     */
    override fun getVideoStatus(): VideoStatus =
        videoStatusProvider?.invoke() ?: defaultVideoStatus

    override fun onSelectActiveTrackInfo(activeTrackInfo: VideoTrackInfo) {
        val handled = trackSelectHandler?.invoke(activeTrackInfo)

        if (handled == null) {
            // The chosen track is applied through the shared track selector, which also feeds the
            // track lists read elsewhere in this class.
            ExoPlayerTrackUtils.selectTrack(exoPlayer, activeTrackInfo, trackSelector)
        }
    }

    /**
     * Recomputed on every read. A null from the provider falls back to the tracks the utilities
     * read from the player and selector.
     */
    val activeTracks: List<VideoTrackInfo>
        get() = activeTracksProvider?.invoke() ?: ExoPlayerTrackUtils.getActiveTracks(exoPlayer, trackSelector)
}
