/*
 * Holds one sign-in record as returned by the adapter. Optional text fields default to "UNKNOWN"
 * and userAdditionalInfo defaults to null.
 */
package tv.belsario.screen.homesso.model

import org.json.JSONObject

data class BelsarioSignInInfo(
    val signInType : String,
    val isSignedIn : Boolean,
    val userLogin : String = "UNKNOWN",
    val userName : String? = "UNKNOWN",
    val userSubscriptionType : String? = "UNKNOWN",
    val userSubscriptionValue : String? = "UNKNOWN",
    val userSubscriptionRenewalType : String? = "UNKNOWN",
    val userAdditionalInfo : JSONObject? = null,
)
