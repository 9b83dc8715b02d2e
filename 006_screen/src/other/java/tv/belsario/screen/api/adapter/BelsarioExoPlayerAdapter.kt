/*
 * Connects an ExoPlayer to the BelsarioPlayerAdapter base so that the SDK's play, pause, seek,
 * stop, track and status requests reach the player. Each request goes first to an optional handler
 * or provider set through the chainable with-setters, and drives the ExoPlayer directly only when
 * none is set. The default status path also keeps two flags about whether content has started and
 * whether an ad is playing. As those flags change between status polls, it reports ad start and
 * completion to adStatusListener.
 */
package tv.belsario.screen.api.adapter

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import h0.ExoPlayerTrackUtils
import tv.belsario.screen.api.messages.PlaybackStatus
import tv.belsario.screen.api.messages.VideoStatus
import tv.belsario.screen.api.messages.VideoTrackInfo

/**
 * Adapter to help integrate ExoPlayer (http://exoplayer.dev)
 * with the Belsario SDK's player control core capabilities
 */
open class BelsarioExoPlayerAdapter(val player: ExoPlayer): BelsarioPlayerAdapter() {

    companion object {
        private const val LOG_TAG = "BelsarioExoPlayerAdapter"
    }

    // Handlers

    private var playHandler: (() -> Unit)? = null
    private var pauseHandler: (() -> Unit)? = null
    private var seekHandler: ((Long) -> Unit)? = null
    private var stopHandler: ((Int) -> Unit)? = null
    private var videoStatusProvider: (() -> VideoStatus)? = null
    private var trackSelectHandler: ((VideoTrackInfo?) -> Unit)? = null
    private var activeTracksProvider: (() -> List<VideoTrackInfo>)? = null
    private var availableTracksProvider: (() -> List<VideoTrackInfo>)? = null

    // Video Start

    private var mVideoStarted = false
    /**
     * True from the first status poll that sees an ad until the first poll that sees content
     * again, which is when completion is reported.
     */
    private var mAdPlaying = false

    // Setters

    fun withPlayHandler(handler: (() -> Unit)): BelsarioExoPlayerAdapter {
        this.playHandler = handler
        return this
    }

    fun withPauseHandler(handler: (() -> Unit)): BelsarioExoPlayerAdapter {
        this.pauseHandler = handler
        return this
    }

    fun withSeekHandler(handler: ((Long) -> Unit)): BelsarioExoPlayerAdapter {
        this.seekHandler = handler
        return this
    }

    fun withStopHandler(handler: ((Int) -> Unit)): BelsarioExoPlayerAdapter {
        this.stopHandler = handler
        return this
    }

    fun withVideoStatusProvider(provider: () -> VideoStatus): BelsarioExoPlayerAdapter {
        this.videoStatusProvider = provider
        return this
    }

    fun withTrackSelectHandler(handler: (VideoTrackInfo?) -> Unit): BelsarioExoPlayerAdapter {
        this.trackSelectHandler = handler
        return this
    }

    fun withActiveTracksProvider(provider: () -> List<VideoTrackInfo>): BelsarioExoPlayerAdapter {
        this.activeTracksProvider = provider
        return this
    }

    fun withAvailableTracksProvider(provider: () -> List<VideoTrackInfo>): BelsarioExoPlayerAdapter {
        this.availableTracksProvider = provider
        return this
    }

    // Play

    override fun play() {
        // The handler returns Unit, which is non-null, so the run branch executes only when no
        // handler is set. The same holds for the other overrides below.
        playHandler?.invoke() ?: run { player.playWhenReady = true }
    }

    // Pause

    override fun pause() {
        pauseHandler?.invoke() ?: run { player.playWhenReady = false }
    }

    // Seek

    override fun seek(positionMs: Long) {
        seekHandler?.invoke(positionMs) ?: run { player.seekTo(positionMs) }
    }

    // Stop

    override fun stop(statusCode: Int) {
        // statusCode reaches only a custom handler; the default path ignores it and just calls
        // player.stop().
        stopHandler?.invoke(statusCode) ?: run { player.stop() }
    }

    // Tracks

    override fun getActiveTracks(): List<VideoTrackInfo> {
        // A provider's list replaces the ExoPlayerTrackUtils result; the two are never merged.
        return activeTracksProvider?.invoke() ?: ExoPlayerTrackUtils.getActiveTracks(player)
    }

    override fun getAvailableTracks(): List<VideoTrackInfo> {
        return availableTracksProvider?.invoke() ?: ExoPlayerTrackUtils.getAvailableTracks(player)
    }

    override fun onSelectActiveTrackInfo(activeTrackInfo: VideoTrackInfo?) {
        trackSelectHandler?.invoke(activeTrackInfo)
            ?: run { ExoPlayerTrackUtils.onSelectActiveTrackInfo(player, activeTrackInfo) }
    }

    // Video Status

    override fun getVideoStatus(): VideoStatus {
        return videoStatusProvider?.invoke() ?: run { getDefaultVideoStatus() }
    }

    /**
     * Ad events fire only when this is polled. Example: a poll during playing content sets
     * mVideoStarted. A later poll during an ad calls onAdStart("unknown") and sets mAdPlaying. The
     * next poll during content calls onAdCompleted and sets mVideoStarted again. An ad seen before
     * content started fires no start event but still fires completion.
     */
    private fun getDefaultVideoStatus(): VideoStatus {
        val videoStatus = VideoStatus()
        if (player.isPlayingAd) {
            // If we were in the content and it has started, tell the BelsarioOTT module that we've started the ad
            if(mVideoStarted) {
                adStatusListener?.onAdStart("unknown")
                mVideoStarted = false
            }

            mAdPlaying = true
            videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD
            // -1 marks duration and position as unknown while the ad plays.
            videoStatus.mDuration = -1
            videoStatus.mPosition = -1
        } else {
            // If we were in the ad, and it has ended, tell the BelsarioOTT module
            if(mAdPlaying) {
                adStatusListener?.onAdCompleted()
                mAdPlaying = false
                mVideoStarted = true
            }

            // TODO apply more scenarios / state transitions here
            when (player.playbackState) {
                Player.STATE_BUFFERING -> {
                    videoStatus.mPlaybackStatus = PlaybackStatus.BUFFERING
                }
                Player.STATE_READY -> {
                    if (player.playWhenReady) {
                        videoStatus.mPlaybackStatus = PlaybackStatus.PLAYING
                        mVideoStarted = true
                    } else {
                        if (mVideoStarted) {
                            videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_USER
                        } else {
                            videoStatus.mPlaybackStatus = PlaybackStatus.LOADING
                        }
                    }
                }
                Player.STATE_ENDED -> {
                    videoStatus.mPlaybackStatus = PlaybackStatus.FINISHED
                }
            }
            // An unknown duration (C.TIME_UNSET) is sent as -1; known values are converted from
            // Long milliseconds to Int.
            videoStatus.setDuration(if (player.duration == C.TIME_UNSET) -1 else player.duration.toInt())
            videoStatus.setPosition(player.currentPosition.toInt())
        }
        return videoStatus
    }
}
