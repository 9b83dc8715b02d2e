/*
 * Immutable message built only through the factories: public callers get a null sender, while
 * createWithSender, internal to the module, can attach one.
 */
package tv.belsario.screen.x.api.model.message

import org.json.JSONObject
import tv.belsario.screen.api.session.model.device.BelsarioDevice

class BelsarioXMessage private constructor(
    val payload: JSONObject,
    val sender: BelsarioDevice?,
) {
    companion object {

        // MARK: - Public Methods
        fun create(payload: JSONObject): BelsarioXMessage {
            return BelsarioXMessage(payload = payload, sender = null)
        }

        // MARK: - Internal Methods
        internal fun createWithSender(payload: JSONObject, sender: BelsarioDevice? = null): BelsarioXMessage {
            return BelsarioXMessage(payload = payload, sender = sender)
        }
    }

    override fun toString(): String {
        // %-64s left-aligns the payload text and pads it to at least 64 characters without cutting
        // it, so "{}" gains 62 trailing spaces.
        return "BelsarioXMessage(payload=${"%-64s".format(payload.toString())}, sender=$sender)"
    }
}
