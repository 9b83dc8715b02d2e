/*
 * Maps a ModalDisplayType to a new modal UI, and SNACKBAR yields a SnackbarModalUi.
 */
package tv.belsario.screen.homesso.ui

import tv.belsario.screen.homesso.ui.snackbarmodal.SnackbarModalUi

object ModalFactory {
  fun createModal(modalChoice: ModalDisplayType): SnackbarModalUi {
    return when (modalChoice) {
      ModalDisplayType.SNACKBAR -> SnackbarModalUi()
    }
  }
}
