package tv.belsario.screen.homesso.ui

/**
 * An interface defining the operations that a SignIn Modal/UI would need to implement
 */
interface SignInModalRenderer {
    fun showInformationModal(modalPreferences: BelsarioModalPreferences)

    fun dismissInformationModal()

    fun showProgressModal(modalPreferences: BelsarioModalPreferences)

    fun dismissProgressModal()

    fun showSuccessModal(modalPreferences: BelsarioModalPreferences)

    fun dismissSuccessModal()

    fun showAdModal(modalPreferences: BelsarioModalPreferences)

    fun dismissAdModal()

    /**
     * Used when a completed state repeats, so the success modal already on screen is updated
     * rather than shown again.
     */
    fun refreshSuccessModal()
}
