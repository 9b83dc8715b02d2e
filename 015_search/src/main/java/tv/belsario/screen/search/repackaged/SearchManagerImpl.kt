package tv.belsario.screen.search.repackaged

import android.util.Log
import tv.belsario.screen.search.api.BelsarioSearchAdapter
import tv.belsario.screen.search.api.BelsarioSearchManager
import tv.belsario.screen.search.api.BelsarioSearchQueryAdapter
import tv.belsario.screen.status.api.BelsarioContinuityStatusManager

class SearchManagerImpl : BelsarioSearchManager {

    // Singleton instance
    companion object {
        /**
         * Volatile lets a thread reading outside the lock see the instance only once it is fully
         * assigned.
         */
        @Volatile
        private var instance: SearchManagerImpl? = null

        fun getInstance(): SearchManagerImpl =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // each creating their own instance.
                instance ?: SearchManagerImpl().also { instance = it }
            }
    }

    // Adapter for app-specific search functionality
    private var searchAdapter: BelsarioSearchAdapter? = null

    // Adapter for search query provider
    private var searchQueryAdapter: BelsarioSearchQueryAdapter? = null

    // Internal category for search-based continuity actions
    private var searchCategory: SearchContinuityStatusProvider? = null

    private var queryText: String = ""

    /**
     * Initialize manager with search adapter
     */
    override fun initialize(adapter: BelsarioSearchAdapter) {
        Log.d("BelsarioSearchManagerImpl", "initWithSearchAdapter called")
        // Each call replaces the adapter and registers a fresh provider under "category_search"
        // again.
        this.searchAdapter = adapter

        // Create the internal search category
        this.searchCategory = SearchContinuityStatusProvider()

        // Register the search category with BelsarioContinuityStatusManager
        BelsarioContinuityStatusManager.instance.createCategory(
            "category_search",
            this.searchCategory!!
        )

        Log.d("BelsarioSearchManagerImpl", "Search manager initialized with adapter")
    }

    /**
     * Set the search query adapter
     */
    override fun setSearchQueryAdapter(adapter: BelsarioSearchQueryAdapter) {
        Log.d("BelsarioSearchManagerImpl", "setSearchQueryAdapter called")
        this.searchQueryAdapter = adapter
    }

    /**
     * Reset the search query adapter
     */
    override fun resetSearchQueryAdapter() {
        Log.d("BelsarioSearchManagerImpl", "resetSearchQueryAdapter called")
        this.searchQueryAdapter = null
    }

    /**
     * Called when user enters search screen
     */
    override fun onSearchScreenEntered() {
        Log.d("BelsarioSearchManagerImpl", "onSearchScreenEntered called")
        // Before initialize runs, searchCategory is null, so screen entry and exit events are
        // ignored.
        searchCategory?.onSearchScreenEntered()
    }

    /**
     * Called when user exits search screen
     */
    override fun onSearchScreenExited() {
        Log.d("BelsarioSearchManagerImpl", "onSearchScreenExited called")
        searchCategory?.onSearchScreenExited()
    }
}
