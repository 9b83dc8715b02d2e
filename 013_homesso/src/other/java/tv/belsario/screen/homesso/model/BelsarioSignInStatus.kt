/*
 * Carries a sign-in type and state, with optional custom data, and turns them into the JSON status
 * payload.
 */
package tv.belsario.screen.homesso.model

import org.json.JSONObject

open class BelsarioSignInStatus(
  val signInType: String,
  val status: BelsarioSignInState,
  private val customData: JSONObject = JSONObject()
) {
  open fun serialize(): JSONObject {
    val serializedData = JSONObject()
    serializedData.put("stype", signInType)
    serializedData.put("sstate", status.value)
    // The default empty object is still written, so custom_data is always present.
    serializedData.put("custom_data", customData)
    return serializedData
  }

  override fun toString(): String {
    return "type=$signInType, status=${status.value}, customData=$customData"
  }
}
