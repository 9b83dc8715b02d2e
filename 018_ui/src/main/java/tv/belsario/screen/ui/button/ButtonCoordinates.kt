package tv.belsario.screen.ui.button

/**
 * On-screen bounds of the active continuity button in pixels: its top-left corner and its size.
 * Modals and notifications are placed right-aligned below it.
 */
data class ButtonCoordinates(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int
) {
    val rightX: Int
        get() = x + width

    val bottomY: Int
        get() = y + height
}
