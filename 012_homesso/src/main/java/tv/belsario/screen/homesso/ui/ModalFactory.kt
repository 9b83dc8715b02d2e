/*
 * Returns a new SnackbarSignInModalUI for the SNACKBAR style, the only branch the when handles.
 */
package tv.belsario.screen.homesso.ui

import tv.belsario.screen.homesso.ui.snackbarmodal.SnackbarSignInModalUI

object ModalFactory {
    fun createModal(modalChoice: ModalStyle): SnackbarSignInModalUI {
        return when(modalChoice) {
            ModalStyle.SNACKBAR -> SnackbarSignInModalUI()
        }
    }
}
