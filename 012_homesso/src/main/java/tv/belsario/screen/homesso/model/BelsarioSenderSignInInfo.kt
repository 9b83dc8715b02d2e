package tv.belsario.screen.homesso.model

import org.json.JSONObject
import tv.belsario.screen.api.messages.SenderInfo

/**
 * Immutable sign-in info for a sender
 *
 * Contains sign-in type, sign-in status, and associated custom data.
 * This is immutable - to update, create a new instance.
 */
data class BelsarioSenderSignInInfo(
    val isSignedIn: Boolean,
    val signInType: String,
    val customData: JSONObject,
    val senderInfo: SenderInfo?,
)
