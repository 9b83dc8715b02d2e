/*
 * Converts sync-layer member types into the public device type enum one to one by name, so each
 * MemberType value, UNKNOWN included, maps to the value with the same name.
 */
package tv.belsario.screen.api.session.model.device

import tv.belsario.sync.member.MemberType

internal fun MemberType.toDeviceType(): BelsarioDeviceType {
    // There is no else branch, so adding a MemberType value makes this when fail to compile until
    // the value is given a mapping.
    return when (this) {
        MemberType.ANDROID_MOBILE -> BelsarioDeviceType.ANDROID_MOBILE
        MemberType.IOS -> BelsarioDeviceType.IOS
        MemberType.ANDROID_TV -> BelsarioDeviceType.ANDROID_TV
        MemberType.FIRE_TV -> BelsarioDeviceType.FIRE_TV
        MemberType.ROKU -> BelsarioDeviceType.ROKU
        MemberType.SAMSUNG_TIZEN -> BelsarioDeviceType.SAMSUNG_TIZEN
        MemberType.LG_WEB_OS -> BelsarioDeviceType.LG_WEB_OS
        MemberType.VIZIO_SMARTCAST -> BelsarioDeviceType.VIZIO_SMARTCAST
        MemberType.UNKNOWN -> BelsarioDeviceType.UNKNOWN
    }
}
