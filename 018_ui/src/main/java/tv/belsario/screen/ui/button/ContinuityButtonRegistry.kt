package tv.belsario.screen.ui.button

import java.lang.ref.WeakReference

import tv.belsario.screen.ui.api.BelsarioContinuityButton

/**
 * Process-wide holder. Registering replaces any earlier button, so only one is active at a time.
 */
object ContinuityButtonRegistry {
    
    // Internal state
    private var activeButtonWeekRef: WeakReference<BelsarioContinuityButton>? = null
    
    // Current button coordinates
    var currentCoordinates: ButtonCoordinates? = null
        private set
        
    /**
     * Register a button as the active one
     */
    fun registerButton(button: BelsarioContinuityButton) {
        // Weak, so the registry never keeps a removed button's views alive.
        activeButtonWeekRef = WeakReference(button)
    }
    
    /**
     * Unregister a button if it is the active one
     */
    fun unregisterButton(button: BelsarioContinuityButton) {
        // Compares before clearing, so an older button cannot unregister a newer one.
        if (activeButtonWeekRef?.get() == button) {
            activeButtonWeekRef = null
        }
    }
    
    /**
     * Get the currently active button, if any
     */
    fun getActiveButton(): BelsarioContinuityButton? {
        return activeButtonWeekRef?.get()
    }
    
    /**
     * Update current button coordinates
     */
    fun updateCoordinates(coordinates: ButtonCoordinates?) {
        currentCoordinates = coordinates
    }
}
