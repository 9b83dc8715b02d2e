package tv.belsario.screen.status.api.model

import tv.belsario.screen.status.api.types.BelsarioModalSize

/**
 * The class used to describe the options for the size of a modal. This is used to allow the client to specify
 * the list of allowed sizes, and the desired size for a modal.
 *
 * @param allowedSizes the list of allowed sizes for the modal
 * @param desiredSize the desired size for the modal
 */
data class BelsarioModalSizeOptions(
    val allowedSizes: List<BelsarioModalSize>,
    val desiredSize: BelsarioModalSize
) {
    /**
     * True if the desired size is in the allowed sizes
     */
    val isValid = allowedSizes.contains(desiredSize)

    /**
     * isValid is computed once at construction and, being declared outside the primary
     * constructor, is left out of equals, hashCode and copy.
     */
    override fun toString(): String = "allowedSizes=$allowedSizes, desiredSize=$desiredSize, isValid=$isValid"
}
