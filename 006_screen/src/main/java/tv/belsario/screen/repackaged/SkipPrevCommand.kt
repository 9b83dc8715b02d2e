/*
 * Passes a SkipPrevMessage to VideoInfoMessageWrapper and adds no behaviour of its own.
 */
package tv.belsario.screen.repackaged

import tv.belsario.sync.message.SkipPrevMessage

internal class SkipPrevCommand(
    skipPrevMessage: SkipPrevMessage
) : VideoInfoMessageWrapper(skipPrevMessage)
