package tv.belsario.screen.x.api.model.options

/**
 * Selects which implementation BelsarioXFactory creates in connect.
 */
enum class BelsarioXConnectionType {

    // MARK: - Public Members
    BICAST,
    BROADCAST,
}
