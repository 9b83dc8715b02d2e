package tv.belsario.screen.playback.sanitizer;

import tv.belsario.screen.api.messages.VideoInfo;

public class StatusSanitizerFactory
{
    /**
     * Create a status sanitizer appropriate for the given video info:
     * a live sanitizer for live content, a VOD sanitizer otherwise.
     */
    public static StatusSanitizer create(VideoInfo videoInfo)
    {
        // The choice is fixed when the sanitizer is created. videoInfo must be non-null.
        if (videoInfo.isLive()) {
            return new LiveStatusSanitizer();
        } else {
            return new VodStatusSanitizer();
        }
    }
}
