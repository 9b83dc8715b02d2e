package tv.belsario.screen.search.api

/**
 * Its only hook takes no arguments and is handed over once through BelsarioSearchManager.initialize.
 */
interface BelsarioSearchAdapter {

    fun onStartSearch()
}
