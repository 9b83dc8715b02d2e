package tv.belsario.screen.status.api.model

/**
 * Options handled when the continuity button is clicked
 *
 * @param modalSizeOptions the options for the size of modal
 */
data class BelsarioContinuityButtonClickOptions(
    val modalSizeOptions: BelsarioModalSizeOptions
)
