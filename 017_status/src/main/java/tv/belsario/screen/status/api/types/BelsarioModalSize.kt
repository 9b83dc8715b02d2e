package tv.belsario.screen.status.api.types

/**
 * Enum representing the available sizes for the Belsario SmartPrompt modal
 */
enum class BelsarioModalSize {
    SMALL,
    MEDIUM,
    LARGE;
    
    /**
     * Convert enum to lowercase string
     */
    override fun toString(): String {
        // Gives the lowercase constant name, e.g. MEDIUM becomes "medium", so renaming a constant
        // changes this string.
        return name.lowercase()
    }
}
