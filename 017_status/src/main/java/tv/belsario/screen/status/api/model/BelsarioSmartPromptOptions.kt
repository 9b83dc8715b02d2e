package tv.belsario.screen.status.api.model

import tv.belsario.screen.status.api.types.BelsarioModalSize

/**
 * Configuration options for the Belsario SmartPrompt modal
 */
data class BelsarioSmartPromptOptions(
    /**
     * List of category strings for SmartPrompt
     */
    val categories: List<String>,
    
    /**
     * Whether to force show the modal
     */
    val forceShow: Boolean,
    
    /**
     * Size of the modal
     */
    val modalSize: BelsarioModalSize,
    
    /**
     * Auto-dismiss timeout in milliseconds
     */
    val autoDismissTimeoutMs: Long,
)
