package tv.belsario.screen.api.session.model.device

/**
 * Represents the type of a Belsario device
 */
enum class BelsarioDeviceType {
    /**
     * Android mobile device
     */
    ANDROID_MOBILE,

    /**
     * iOS device
     */
    IOS,

    /**
     * Unknown device type
     */
    UNKNOWN
}
