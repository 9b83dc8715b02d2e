/*
 * Defines three modal sizes whose string form is the lowercase constant name.
 */
package tv.belsario.screen.ui.api.model

enum class BelsarioModalSize {
    SMALL, MEDIUM, LARGE;

    override fun toString(): String {
        // For example, MEDIUM becomes "medium".
        return name.lowercase()
    }
}
