/*
 * Lists the modal styles ModalFactory can build, and SNACKBAR is the only one.
 */
package tv.belsario.screen.homesso.ui

enum class ModalStyle {
    SNACKBAR,
}
