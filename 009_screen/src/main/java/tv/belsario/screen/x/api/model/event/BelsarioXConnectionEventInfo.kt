/*
 * Mutable details passed with each connection event; fields stay null unless the sender sets them,
 * as BelsarioXCore sets only members for READY.
 */
package tv.belsario.screen.x.api.model.event

import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.utils.BelsarioError

class BelsarioXConnectionEventInfo {

    // MARK: - Public Members
    var members: List<BelsarioDevice>? = null
    var device: BelsarioDevice? = null
    var error: BelsarioError? = null

    override fun toString(): String {
        return "BelsarioXConnectionEventInfo(members=$members, device=$device, error=$error)"
    }
}
