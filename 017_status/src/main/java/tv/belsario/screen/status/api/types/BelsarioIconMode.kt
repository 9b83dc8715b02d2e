package tv.belsario.screen.status.api.types

/**
 * Chooses whether the status icon is drawn static or animated.
 */
enum class BelsarioIconMode {
    Simple,  // Static icon
    Animated // Animated icon
}
