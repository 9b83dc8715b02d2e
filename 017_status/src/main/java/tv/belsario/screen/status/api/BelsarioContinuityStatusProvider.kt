package tv.belsario.screen.status.api

/**
 * ## Continuity Status Provider
 */
interface BelsarioContinuityStatusProvider {

    /**
     * Current status
     */
    fun getCurrentStatus(): BelsarioContinuityStatus?

    /**
     * Handle a smart prompt request
     */
    fun handleSmartPromptRequest(): BelsarioContinuityStatus?
}
