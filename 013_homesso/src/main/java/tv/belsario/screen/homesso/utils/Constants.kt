package tv.belsario.screen.homesso.utils

/**
 * Every key and value here is a string that appears inside the sign-in event, so renaming a
 * constant is harmless but changing its string is not.
 */
object Constants {

    //region SSO event related
    // SSO event name
    const val EVENT_SSO_NAME = "tv.belsario.homesso.signin"

    // sub_type in the event
    const val KEY_SUB_TYPE = "sub_type"

    // sign_in_status
    const val KEY_SIGN_IN_STATUS = "sstatus"

    /**
     * Easy to confuse with KEY_SIGN_IN_STATUS: "sstate" and "sstatus" are separate keys.
     */
    const val KEY_STATE = "sstate"

    const val KEY_CUSTOM_DATA = "custom_data"

    // regcode
    const val KEY_REG_CODE = "regcode"

    // start sign in info
    const val KEY_START_SIGN_IN_INFO = "sinfo"

    // is signed in?
    const val KEY_IS_SIGNED_IN = "is_signed_in"

    // sign_in_type
    const val KEY_SIGN_IN_TYPE = "stype"

    // device_model
    const val KEY_DEVICE_MODEL = "device_model"

    // device_os
    const val KEY_DEVICE_OS = "device_os"

    // sign in status - not started
    const val SIGN_IN_NOT_STARTED = "not_started"

    // sign in status - in progress
    const val SIGN_IN_IN_PROGRESS = "in_progress"

    // sign in status - completed
    const val SIGN_IN_COMPLETED = "completed"

    // sign in status - failed
    const val SIGN_IN_FAILED = "failed"

    // sign in status - cancelled
    const val SIGN_IN_CANCELLED = "cancelled"

    // event sub types
    const val EVENT_SUBTYPE_START_SIGN_IN = "start_sign_in"
    /**
     * Both subtypes are values for KEY_SUB_TYPE.
     */
    const val EVENT_SUBTYPE_SIGN_IN_STATUS = "sign_in_status"
    //endregion
}
