/*
 * Builds a VideoTrackMessage from a VideoInfo and a list of Cast MediaTracks, filling it with the
 * video info and then the tracks through inherited helpers.
 */
package tv.belsario.screen.repackaged;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaTrack;

import java.util.List;

import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.sync.message.VideoTrackMessage;

public class VideoTrackMessageBuilder extends VideoInfoMessageSender {

    public VideoTrackMessage buildVideoTrackMessage(@NonNull VideoInfo videoInfo,
                                                    @NonNull List<MediaTrack> mediaTracks) {
        VideoTrackMessage videoTrackMessage = null;

        // The first track in the list is treated as active and its numeric id turned into a
        // string, e.g. 3 becomes "3"; an empty list gives a null active track.
        if (mediaTracks.size() > 0) {
            String activeTrackId = String.valueOf(mediaTracks.get(0).getId());
            videoTrackMessage = new VideoTrackMessage(activeTrackId, 1);

        } else {
            // Create a video track message without any active track
            videoTrackMessage = new VideoTrackMessage(null, 1);
        }
        // Video info is written before the track list on every path.
        sendVideoInfo(videoTrackMessage, videoInfo);
        sendMediaTracks(videoTrackMessage, mediaTracks);
        return videoTrackMessage;
    }
}
