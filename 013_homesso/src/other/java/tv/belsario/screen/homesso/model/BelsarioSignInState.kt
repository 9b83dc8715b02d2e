/*
 * Sign-in states, each with the lowercase string sent as sstate in status events.
 */
package tv.belsario.screen.homesso.model

enum class BelsarioSignInState(val value: String) {
  SIGN_IN_NOT_STARTED("not_started"),
  SIGN_IN_IN_PROGRESS("in_progress"),
  SIGN_IN_COMPLETED("completed"),
  SIGN_IN_FAILED("failed"),
  SIGN_IN_CANCELLED("cancelled")
}
