package tv.belsario.screen.api.session.model.device

/**
 * Enum representing the type of device connected to a session.
 */
enum class BelsarioDeviceType {

    /** Android mobile device */
    ANDROID_MOBILE,

    /** iOS device */
    IOS,

    /** Android TV device */
    ANDROID_TV,

    /** Amazon Fire TV device */
    FIRE_TV,

    /** Roku device */
    ROKU,

    /** Samsung Tizen TV device */
    SAMSUNG_TIZEN,

    /** LG WebOS TV device */
    LG_WEB_OS,

    /** Vizio SmartCast TV device */
    VIZIO_SMARTCAST,

    /** Unknown or unsupported device type */
    UNKNOWN
}
