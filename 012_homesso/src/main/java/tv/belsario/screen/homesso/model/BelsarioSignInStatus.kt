/*
 * Represents a sign-in outcome as one of three subclasses, each passing its sign-in type and
 * custom data to the sealed base. The base maps the subclass to a BelsarioSignInState and
 * serializes type, state value and custom data into a JSONObject.
 */
package tv.belsario.screen.homesso.model

import org.json.JSONObject

/**
 * Defines model to represent the sign in status
 */
sealed class BelsarioSignInStatus(
    private val sType: String,
    private val cData: JSONObject?,
) {
    data class Success(
        val signInType: String,
        val userId: String? = null,
        val customData: JSONObject? = null,
    ) : BelsarioSignInStatus(signInType, customData)

    data class Failure(
        val signInType: String,
        val reason: String,
        val isCancelled: Boolean,
        val exception: Exception? = null,
        val customData: JSONObject? = null,
    ) : BelsarioSignInStatus(signInType, customData)

    data class Progress(
        val signInType: String,
        val customData: JSONObject,
    ) : BelsarioSignInStatus(signInType, customData)

    val state: BelsarioSignInState
        get() = when (this) {
            is Success -> BelsarioSignInState.SIGN_IN_COMPLETED
            is Progress -> BelsarioSignInState.SIGN_IN_IN_PROGRESS
            is Failure -> {
                // A Failure with isCancelled set reports SIGN_IN_CANCELLED, and any other Failure
                // reports SIGN_IN_FAILED.
                if (this.isCancelled) {
                    BelsarioSignInState.SIGN_IN_CANCELLED
                } else {
                    BelsarioSignInState.SIGN_IN_FAILED
                }
            }
        }

    fun serialize(): JSONObject {
        return JSONObject().apply {
            put("stype", sType)
            put("sstate", state.value)
            // Under org.json a null cData removes the key, so custom_data is then absent rather
            // than null.
            put("custom_data", cData)
        }
    }
}
