package tv.belsario.screen.homesso

import tv.belsario.screen.homesso.model.BelsarioSignInStatus

/**
 * The host calls these on the callback given to onStartSignIn. Each call publishes the status to
 * the sender, updates the modal and logs metrics.
 */
interface BelsarioSignInStatusCallback {
    /**
     * Host app calls to notify the in-progress sign in status.
     *
     * @param progress An object which contains the sign in status.
     * The application should always set a valid state in the progress object.
     */
    fun onProgress(progress: BelsarioSignInStatus.Progress)

    /**
     * Host app calls to notify the successful sign in status.
     *
     * @param success An object which contains the sign in status.
     * The application should always set a valid state in the success object.
     */
    fun onSuccess(success: BelsarioSignInStatus.Success)

    /**
     * Host app calls to notify the failure sign in status.
     *
     * @param failure An object which contains the sign in status.
     * The application should always set a valid state in the failure object.
     */
    fun onFailure(failure: BelsarioSignInStatus.Failure)
}
