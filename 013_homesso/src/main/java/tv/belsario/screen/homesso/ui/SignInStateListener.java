/*
 * Listener told of sign-in state changes, receiving the state and modal preferences, both
 * non-null.
 */
package tv.belsario.screen.homesso.ui;

import org.jetbrains.annotations.NotNull;

import tv.belsario.screen.homesso.model.BelsarioSignInState;

public interface SignInStateListener {
    void onSignInStateChanged(@NotNull BelsarioSignInState signedInState, @NotNull BelsarioModalPreferences modalPreferences);
}
