/*
 * Declares the search entry points: a host passes its adapter to initialize, can set or reset a
 * query adapter, and reports search-screen entry and exit.
 */
package tv.belsario.screen.search.api

import tv.belsario.screen.search.repackaged.SearchManagerImpl

interface BelsarioSearchManager {
    fun initialize(adapter: BelsarioSearchAdapter)
    fun setSearchQueryAdapter(adapter: BelsarioSearchQueryAdapter)
    fun resetSearchQueryAdapter()

    fun onSearchScreenEntered()

    fun onSearchScreenExited()

    companion object {
        fun getInstance(): BelsarioSearchManager {
            return SearchManagerImpl.getInstance()
        }

        // Category tag that SearchContinuityStatusProvider sets on both of its search statuses.
        const val STATUS_CATEGORY_SEARCH = "category_search"
    }
}
