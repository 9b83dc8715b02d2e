/*
 * Wraps a SkipNextMessage as a command through the shared video-info wrapper base.
 */
package tv.belsario.screen.repackaged

import tv.belsario.sync.message.SkipNextMessage

class SkipNextCommand(skipNextMessage: SkipNextMessage) : VideoInfoMessageWrapper(skipNextMessage)
