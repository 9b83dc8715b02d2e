/*
 * Callback contract for showing, updating, hiding and clearing a modal; show and update require
 * non-null preferences.
 */
package tv.belsario.screen.homesso.ui;

import org.jetbrains.annotations.NotNull;

public interface ModalCallback {
    void updateModal(@NotNull BelsarioModalPreferences modalPreferences);
    void hideModal();
    void showModal(@NotNull BelsarioModalPreferences modalPreferences);
    void clearModal();
}
