/*
 * Enumerates modal display styles, with SNACKBAR as its only constant.
 */
package tv.belsario.screen.homesso.ui;

public enum ModalDisplayType {
    SNACKBAR
}
