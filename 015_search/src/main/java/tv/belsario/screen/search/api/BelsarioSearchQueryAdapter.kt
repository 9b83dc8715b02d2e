package tv.belsario.screen.search.api

/**
 * Adapter interface for consuming apps to receive search query updates.
 */
interface BelsarioSearchQueryAdapter {

    /**
     * Called when a search query update is received.
     *
     * @param query The current search query text
     */
    fun onSearchQueryUpdated(query: String)
}
