package tv.belsario.screen.status.api.types

/**
 * Operational mode of the continuity button.
 *
 * @property Settled Button in its settled state
 * @property Expanded Button in its expanded state
 */
enum class ButtonMode {
    Settled,
    /**
     * Pairs with ExpandedAppearance, the only appearance that carries text and a timeout.
     */
    Expanded
}
