/*
 * Picks a sanitizer by stream type: a LIVESanitizer when VideoInfo reports live, otherwise a
 * VODSanitizer, built fresh per call.
 */
package tv.belsario.screen.controller.sanitizer;

import tv.belsario.screen.api.messages.VideoInfo;

public class SanitizerFactory {

    public static ISanitizer getSanitizer(VideoInfo videoInfo) {
        if(videoInfo.isLive()) {
            return new LIVESanitizer();
        }else {
            return new VODSanitizer();
        }
    }

}
