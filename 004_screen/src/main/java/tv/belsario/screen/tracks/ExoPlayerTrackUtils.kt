/*
 * Turns the track selector's current mapping into VideoTrackInfo lists and applies a chosen one
 * back as a selection override. getTracks lists every track of text, audio and video renderers,
 * while getActiveTracks reads the player's current selections, one track per renderer. selectTrack
 * decodes an id built by toTrackId and checks it against whatever mapping is current when it runs.
 * Both list methods return an empty list until the selector has mapped tracks.
 */
package tv.belsario.screen.tracks

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection

import tv.belsario.screen.api.messages.VideoTrackInfo
import tv.belsario.utils.Logger

/**
 * Maps the tracks that the track selector knows to [VideoTrackInfo] and back.
 * A track id packs the renderer index, the track group index and the track index:
 * (renderer shl 32) or (group shl 16) or track, so a selected track can be found again.
 */
object ExoPlayerTrackUtils {

    private const val TAG = "VZBSDK_ExoPlayerTrackUtils"

    /**
     * All audio, video and text tracks of the current mapping; empty before tracks are mapped.
     */
    fun getTracks(exoPlayer: ExoPlayer, trackSelector: DefaultTrackSelector): List<VideoTrackInfo> {
        val tracks = ArrayList<VideoTrackInfo>()
        val mappedTrackInfo = trackSelector.currentMappedTrackInfo ?: return tracks

        for (renderer in 0 until mappedTrackInfo.rendererCount) {
            val type = toTrackType(mappedTrackInfo.getRendererType(renderer))
            // Renderers of any other type are skipped, so their tracks never get an id.
            if (type == VideoTrackInfo.TYPE_UNKNOWN) {
                continue
            }
            val trackGroups = mappedTrackInfo.getTrackGroups(renderer)
            for (group in 0 until trackGroups.length) {
                val trackGroup = trackGroups.get(group)
                for (track in 0 until trackGroup.length) {
                    // The id records the track's position in the mapping. For example, renderer 1,
                    // group 2, track 3 gives 4294967296 + 131072 + 3 = 4295098371.
                    tracks.add(toTrackInfo(toTrackId(renderer, group, track), type, trackGroup.getFormat(track)))
                }
            }
        }
        return tracks
    }

    /**
     * The track each renderer is playing now, one per renderer that has a selection.
     */
    fun getActiveTracks(exoPlayer: ExoPlayer, trackSelector: DefaultTrackSelector): List<VideoTrackInfo> {
        val tracks = ArrayList<VideoTrackInfo>()
        val mappedTrackInfo = trackSelector.currentMappedTrackInfo ?: return tracks
        val selections = exoPlayer.currentTrackSelections

        // minOf keeps the loop inside both arrays if the mapping and the player's selections
        // differ in renderer count.
        for (renderer in 0 until minOf(mappedTrackInfo.rendererCount, selections.length)) {
            val type = toTrackType(mappedTrackInfo.getRendererType(renderer))
            val selection = selections.get(renderer)
            // A null or empty selection means the renderer plays nothing, so it adds no entry.
            if (type == VideoTrackInfo.TYPE_UNKNOWN || selection == null || selection.length() == 0) {
                continue
            }
            val group = mappedTrackInfo.getTrackGroups(renderer).indexOf(selection.trackGroup)
            // An ExoTrackSelection reports the index it is playing now, which can change for
            // adaptive selections. Other selections fall back to their first track.
            val track = if (selection is ExoTrackSelection) selection.selectedIndexInTrackGroup else selection.getIndexInTrackGroup(0)
            if (group < 0 || track < 0) {
                continue
            }
            tracks.add(toTrackInfo(toTrackId(renderer, group, track), type, selection.trackGroup.getFormat(track)))
        }
        return tracks
    }

    /**
     * Makes the track selector play the given track on its renderer. A track id that does not
     * match the current mapping is ignored.
     */
    fun selectTrack(exoPlayer: ExoPlayer, trackInfo: VideoTrackInfo, trackSelector: DefaultTrackSelector) {
        val mappedTrackInfo = trackSelector.currentMappedTrackInfo
        // Reverses toTrackId, so 4295098371 decodes to renderer 1, group 2 and track 3. The
        // decoding holds only while group and track are each below 65536.
        val renderer = (trackInfo.id ushr 32).toInt()
        val group = ((trackInfo.id ushr 16) and 0xFFFF).toInt()
        val track = (trackInfo.id and 0xFFFF).toInt()

        // Only upper bounds are checked here, against the mapping at the time of the call.
        if (mappedTrackInfo == null || renderer >= mappedTrackInfo.rendererCount
                || group >= mappedTrackInfo.getTrackGroups(renderer).length
                || track >= mappedTrackInfo.getTrackGroups(renderer).get(group).length) {
            Logger.w(TAG, "Ignoring selection of unknown track id = " + trackInfo.id)
            return
        }

        Logger.d(TAG, "Selecting track renderer = $renderer group = $group track = $track")
        // The renderer is re-enabled in case it was disabled, and the override replaces the
        // selector's own choice for that renderer's track groups.
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setRendererDisabled(renderer, false)
                .setSelectionOverride(renderer, mappedTrackInfo.getTrackGroups(renderer),
                        DefaultTrackSelector.SelectionOverride(group, track)))
    }

    private fun toTrackId(renderer: Int, group: Int, track: Int): Long =
        (renderer.toLong() shl 32) or (group.toLong() shl 16) or track.toLong()

    private fun toTrackType(rendererType: Int): Int = when (rendererType) {
        C.TRACK_TYPE_TEXT -> VideoTrackInfo.TYPE_TEXT
        C.TRACK_TYPE_AUDIO -> VideoTrackInfo.TYPE_AUDIO
        C.TRACK_TYPE_VIDEO -> VideoTrackInfo.TYPE_VIDEO
        else -> VideoTrackInfo.TYPE_UNKNOWN
    }

    private fun toTrackInfo(id: Long, type: Int, format: Format): VideoTrackInfo {
        val builder = VideoTrackInfo.Builder(id, type)
            .setContentId(format.id)
            .setContentType(format.sampleMimeType)
            .setLanguage(format.language)
            .setName(format.label)
        // Only text tracks get a subtype; audio and video keep the builder's default.
        if (type == VideoTrackInfo.TYPE_TEXT) {
            // The first matching flag wins, so a format flagged both caption and subtitle is
            // reported as captions.
            builder.setSubtype(when {
                format.roleFlags and C.ROLE_FLAG_CAPTION != 0 -> VideoTrackInfo.SUBTYPE_CAPTIONS
                format.roleFlags and C.ROLE_FLAG_SUBTITLE != 0 -> VideoTrackInfo.SUBTYPE_SUBTITLES
                format.roleFlags and C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND != 0 -> VideoTrackInfo.SUBTYPE_DESCRIPTIONS
                else -> VideoTrackInfo.SUBTYPE_UNKNOWN
            })
        }
        return builder.build()
    }
}
