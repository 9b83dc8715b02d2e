/*
 * Bridges a media3 Player, taken once from the MediaSession at construction, to the
 * BelsarioPlayerAdapter contract. Transport calls are forwarded to the player, and getVideoStatus
 * builds a fresh VideoStatus from the player's state on each call. Building that status also
 * tracks switches between ad and content in isContentPlaying and reports them to adStatusListener,
 * so these ad events arise only from status reads. With no player, commands only log and the
 * status keeps its defaults.
 */
package tv.belsario.screen.api.adapter

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import tv.belsario.screen.api.messages.PlaybackStatus
import tv.belsario.screen.api.messages.VideoStatus
import tv.belsario.utils.Logger

open class Media3MediaSessionPlayerAdapter(mediaSession: MediaSession) : BelsarioPlayerAdapter() {

    /**
     * True while the last status read saw content. It flips on each switch, so onAdStart and
     * onAdCompleted fire once per transition rather than on every read.
     */
    private var isContentPlaying = false
    /**
     * Set on the first READY read with playWhenReady and never cleared here. After that, later
     * READY-but-paused reads become PAUSED_BY_USER instead of LOADING.
     */
    private var isVideoStarted = false
    private var player: Player?

    init {
        player = mediaSession.getPlayer()
        if (player == null) {
            Logger.w(TAG, "Could not get Player from MediaSession")
        }
    }

    /** Construct the default [VideoStatus] from current player state. */
    private fun getDefaultVideoStatus(): VideoStatus {
        val videoStatus = VideoStatus()
        val p = player ?: return videoStatus

        if (p.isPlayingAd()) {
            if (isContentPlaying) {
                adStatusListener?.onAdStart("unknown")
                isContentPlaying = false
            }
            videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD
            // During an ad, duration and position are reported as -1 rather than as the ad's own
            // timing.
            videoStatus.mDuration = -1
            videoStatus.mPosition = -1
        } else {
            if (!isContentPlaying) {
                adStatusListener?.onAdCompleted()
                isContentPlaying = true
            }
            // STATE_IDLE, or any other unmatched state, leaves mPlaybackStatus at its VideoStatus
            // default.
            when (p.getPlaybackState()) {
                Player.STATE_BUFFERING -> videoStatus.mPlaybackStatus = PlaybackStatus.BUFFERING
                Player.STATE_READY -> if (p.getPlayWhenReady()) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.PLAYING
                    isVideoStarted = true
                } else {
                    videoStatus.mPlaybackStatus = if (isVideoStarted)
                        PlaybackStatus.PAUSED_BY_USER else PlaybackStatus.LOADING
                }
                Player.STATE_ENDED -> videoStatus.mPlaybackStatus = PlaybackStatus.FINISHED
                else -> {
                }
            }
            // An unknown duration (C.TIME_UNSET) is reported as -1.
            videoStatus.setDurationMs(if (p.getDuration() == C.TIME_UNSET) -1 else p.getDuration())
            videoStatus.setPositionMs(p.getCurrentPosition())
        }
        return videoStatus
    }

    override fun play() {
        Logger.v(TAG, "Play - player available = " + (player != null))
        player?.play()
    }

    override fun pause() {
        Logger.v(TAG, "Pause - player available = " + (player != null))
        player?.pause()
    }

    override fun seek(positionMs: Long) {
        Logger.v(TAG, "Seek to " + positionMs + " milliseconds - player available = " + (player != null))
        player?.seekTo(positionMs)
    }

    override fun skipNext() {
        Logger.v(TAG, "Skip to next item - player available = " + (player != null))
        player?.seekToNextMediaItem()
    }

    override fun skipPrev() {
        Logger.v(TAG, "Skip to prev item - player available = " + (player != null))
        player?.seekToPreviousMediaItem()
    }

    /** Stop the player with a given status code. */
    override fun stop(statusCode: Int) {
        Logger.v(TAG, "Stop with status code $statusCode - player available = " + (player != null))
        player?.stop()
    }

    override fun getVideoStatus(): VideoStatus {
        Logger.v(TAG, "get VideoStatus")
        return getDefaultVideoStatus()
    }

    /**
     * Reads isPlaying directly and leaves the ad tracking flags untouched; returns false without a
     * player.
     */
    fun isVideoPlaying(): Boolean = player?.isPlaying ?: false

    companion object {
        private const val TAG = "VZBSDK_Media3MediaSessionPlayerAdapter"
    }
}
