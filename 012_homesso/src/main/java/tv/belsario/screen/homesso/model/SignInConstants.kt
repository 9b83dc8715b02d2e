package tv.belsario.screen.homesso.model

/**
 * Constants for various sign-in related settings
 */
object SignInConstants {
    /**
     * Sign-in type value for when no specific type is known.
     */
    const val UNKNOWN_SIGN_IN_TYPE = "UNKNOWN"
}
