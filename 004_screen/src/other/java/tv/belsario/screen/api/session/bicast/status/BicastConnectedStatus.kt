/*
 * Describes the continuity status shown once a bicast session has connected devices. It sets fixed
 * status strings and opens a modal layout on click. The button uses the same icon in its settled
 * and expanded forms and starts in settled mode. The device list travels inside StatusInfo, and
 * clone reuses it from there.
 */
package tv.belsario.screen.api.session.bicast.status

import info.StatusInfo
import tv.belsario.screen.R
import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.status.api.BelsarioContinuityStatus
import tv.belsario.screen.status.api.model.ContinuityButtonAppearance
import tv.belsario.screen.status.api.types.ButtonMode
import tv.belsario.screen.status.api.types.ClickAction
import tv.belsario.screen.status.api.types.IconMode

/**
 * Used by the Continuity SDK when bicast session has been established  with device(s)
 */
class BicastConnectedStatus(val connectedDevices: List<BelsarioDevice>) : BelsarioContinuityStatus {
    override val status: String = "Connected"
    override val extendedStatus: String = "Unknown"
    /**
     * The device list is wrapped here so that clone can rebuild the status from statusInfo rather
     * than from the constructor property.
     */
    override val statusInfo: StatusInfo = StatusInfo(connectedDevices)

    override val clickAction: ClickAction = ClickAction.ShowModal
    override val statusNotification: Int = 0
    override val statusModal: Int = R.layout.layout_cast_connected
    override val buttonAppearance: ContinuityButtonAppearance =
        ContinuityButtonAppearance(
            ContinuityButtonAppearance.SettledAppearance(
                iconMode = IconMode.Simple,
                iconResourceId = R.drawable.vzb_continuity_btn_default
            ),
            ContinuityButtonAppearance.ExpandedAppearance(
                iconMode = IconMode.Simple,
                iconResourceId = R.drawable.vzb_continuity_btn_default,
                text = "Connected",
                duration = 3000L
            ),
            ButtonMode.Settled
        )

    /**
     * Only the two status strings are compared, and both are constants here. So any two
     * BicastConnectedStatus instances are equal, whatever devices they hold.
     */
    override fun equals(other: BelsarioContinuityStatus) =
        this.status == other.status && this.extendedStatus == other.extendedStatus

    /**
     * The result depends only on statusInfo.connectedDevices, and the new instance gets the same
     * list.
     */
    override fun clone(overrides: Map<String, Any>): BelsarioContinuityStatus =
        BicastConnectedStatus(this.statusInfo.connectedDevices)

    override fun toString(): String {
        // statusInfo is left out, so the connected devices never show up in this string.
        return "BicastConnectedStatus(status='${status}', extendedStatus='${extendedStatus}', buttonAppearance = ${buttonAppearance}, clickAction=$clickAction, statusNotification=$statusNotification, statusModal=$statusModal)"
    }
}
