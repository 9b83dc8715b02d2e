/*
 * Fills a VideoInfoMessage with video details from one of three sources: a cast MediaInfo, a
 * VideoInfo or a list of MediaTrack. Each method wraps the given message in a new
 * VideoInfoMessageWrapper and calls one copy method on it. The wrapper is not kept after the call.
 */
package tv.belsario.screen.repackaged;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaTrack;

import java.util.List;

import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.sync.message.VideoInfoMessage;

public class VideoInfoMessageSender
{
    public void sendMediaInfo(@NonNull VideoInfoMessage videoInfoMessage, @NonNull MediaInfo mediaInfo) {
        VideoInfoMessageWrapper videoInfoMessageWrapper = new VideoInfoMessageWrapper(videoInfoMessage);
        videoInfoMessageWrapper.copyFromMediaInfo(mediaInfo);
    }

    public void sendVideoInfo(@NonNull VideoInfoMessage videoInfoMessage, @NonNull VideoInfo videoInfo) {
        VideoInfoMessageWrapper videoInfoMessageWrapper = new VideoInfoMessageWrapper(videoInfoMessage);
        videoInfoMessageWrapper.copyFromVideoInfo(videoInfo);
    }

    public void sendMediaTracks(@NonNull VideoInfoMessage videoInfoMessage, @NonNull List<MediaTrack> mediaTracks) {
        VideoInfoMessageWrapper videoInfoMessageWrapper = new VideoInfoMessageWrapper(videoInfoMessage);
        videoInfoMessageWrapper.setTracksFromMediaTracks(mediaTracks);
    }
}
