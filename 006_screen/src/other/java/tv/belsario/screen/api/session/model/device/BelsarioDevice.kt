package tv.belsario.screen.api.session.model.device

/**
 * Represents a Belsario device (sender/mobile device).
 *
 * @property deviceId The unique identifier for this device
 * @property friendlyName The device's human-readable friendly name
 * @property modelName The device's model name
 * @property modelNumber The device's model number
 * @property manufacturer The device's manufacturer
 * @property deviceType The type of the device
 */
data class BelsarioDevice(
    val deviceId: String,
    val friendlyName: String,
    val modelName: String,
    val modelNumber: String,
    val manufacturer: String,
    val deviceType: BelsarioDeviceType
) {
    /**
     * Only friendlyName, deviceType and deviceId are printed; model name, model number and
     * manufacturer stay out of log lines.
     */
    override fun toString(): String {
        return "(friendlyName='$friendlyName', deviceType=$deviceType, deviceId='$deviceId')"
    }
}
