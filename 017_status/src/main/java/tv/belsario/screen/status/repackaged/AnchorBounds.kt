package tv.belsario.screen.status.repackaged

/**
 * On-screen bounds of the continuity button: its top-left corner in screen pixels and its size.
 * The status activity and the notification place themselves against these bounds.
 */
data class AnchorBounds(
    val x: Int,
    val y: Int,
    private val width: Int,
    private val height: Int
) {
    fun top(): Int = y

    fun right(): Int = x + width

    fun bottom(): Int = y + height

    fun height(): Int = height
}
