package tv.belsario.screen.homesso.metrics

/**
 * Shared metrics keys for SSO events.
 *
 * This file contains the canonical definitions of all SSO metrics event names
 * and attribute keys
 */
object MetricsKeys {

    // Event names
    const val SIGN_IN_RECEIVED_EVENT = "SCREEN_HOMESSO_SIGNIN_RECEIVED"
    /**
     * These strings are the names in logged events and attributes. Changing one renames the field
     * in every report.
     */
    const val SIGN_IN_STATUS_EVENT = "SCREEN_HOMESSO_SIGNIN_STATUS"

    // Common attributes
    const val SDK_VERSION = "SCREEN_HOMESSO_SDK_VERSION"
    const val IS_SCREEN_SIGNED_IN = "IS_SCREEN_SIGNED_IN"
    const val IS_REMOTE_SIGNED_IN = "IS_REMOTE_SIGNED_IN"
    const val SCREEN_SIGN_IN_STATUS = "SCREEN_SIGN_IN_STATUS"
    const val USER_ID = "SCREEN_HOMESSO_USER_ID"
    const val USER_INFO = "SCREEN_HOMESSO_USER_INFO"
    const val SIGN_IN_TYPE = "HOMESSO_SIGN_IN_TYPE"

    // User info attributes
    const val USER_LOGIN_TYPE = "user_login_type"
    /**
     * Per-user keys are lowercase and appear inside each entry of the USER_INFO array.
     */
    const val USER_LOGIN = "user_login"
    const val USER_NAME = "user_name"
    const val USER_SUBSCRIPTION_TYPE = "user_subscription_type"
    const val USER_SUBSCRIPTION_VALUE = "user_subscription_value"
    const val USER_SUBSCRIPTION_RENEWAL_TYPE = "user_subscription_renewal_type"
    const val USER_ADDITIONAL_INFO = "user_additional_info"
}
