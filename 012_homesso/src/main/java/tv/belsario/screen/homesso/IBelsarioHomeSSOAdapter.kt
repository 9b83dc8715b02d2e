package tv.belsario.screen.homesso

import tv.belsario.screen.homesso.model.BelsarioSenderSignInInfo
import tv.belsario.screen.homesso.model.BelsarioSignInInfo
import tv.belsario.utils.ICommandCallback

/**
 * This interface defines the obligations for an Home SSO adapter.
 */
interface IBelsarioHomeSSOAdapter {

    /**
     * Get current user sign in information.
     * Host app needs to respond with current user sign in information.
     * @param callback the asynchronous response callback. If an error occurs, the success callback
     * would never be called.
     */
    fun getSignInInfo(callback: ICommandCallback<List<BelsarioSignInInfo>>)

    /**
     * Handles the sign in request from the sender application.
     * @param senderSignInInfo The sign in information from the sender device.
     * @param callback the asynchronous callback for sign in status. If an error occurs, the
     *  success callback would never be called.
     */
    fun onStartSignIn(
        senderSignInInfo: BelsarioSenderSignInInfo,
        callback: BelsarioSignInStatusCallback
    )

}
