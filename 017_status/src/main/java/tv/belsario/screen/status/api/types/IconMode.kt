package tv.belsario.screen.status.api.types

/**
 * Icon rendering mode for settled/expanded appearances.
 *
 * @property Simple Static icon from drawable resource
 * @property Animated Animated icon
 */
enum class IconMode {
    Simple,
    /**
     * Renders from animatedIcons, though the static icon field must still be given.
     */
    Animated
}
